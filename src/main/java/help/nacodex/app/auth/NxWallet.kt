/*
 * The Mobile Wallet Adapter side of sign-in and payment: one adapter on mainnet, named as the app,
 * a session that carries the wallet's operations with the accounts it authorized, message signing
 * within that session, and the test for a user's decline in a failure's cause chain.
 */
package help.nacodex.app.auth

import android.net.Uri
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import com.solana.mobilewalletadapter.clientlib.AdapterOperations
import com.solana.mobilewalletadapter.clientlib.ConnectionIdentity
import com.solana.mobilewalletadapter.clientlib.MobileWalletAdapter
import com.solana.mobilewalletadapter.clientlib.Solana
import com.solana.mobilewalletadapter.clientlib.TransactionResult
import com.solana.mobilewalletadapter.clientlib.protocol.JsonRpc20Client
import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient.AuthorizationResult

object NxWallet {
    private val IDENTITY_URI = Uri.parse("https://nacodex.help")
    private val ICON_URI = Uri.parse("favicon.ico")
    private const val IDENTITY_NAME = "Nacodex"

    /** The adapter; the library defaults to devnet, payments and sign-in are on mainnet. */
    val adapter: MobileWalletAdapter by lazy {
        MobileWalletAdapter(ConnectionIdentity(IDENTITY_URI, ICON_URI, IDENTITY_NAME)).apply { blockchain = Solana.Mainnet }
    }

    fun adapter(): MobileWalletAdapter = adapter

    /** An open wallet session: its operations and the accounts it authorized. */
    class Session(val ops: AdapterOperations, auth: AuthorizationResult) {
        val accounts = auth.accounts
    }

    suspend fun <T> transact(sender: ActivityResultSender, block: suspend (Session) -> T): TransactionResult<T> =
        adapter.transact(sender) { auth -> block(Session(this, auth)) }

    /** The first account's detached ed25519 signature over [message]. */
    suspend fun signMessage(session: Session, message: ByteArray): ByteArray =
        session.ops.signMessagesDetached(arrayOf(message), arrayOf(session.accounts.first().publicKey))
            .messages.first().signatures.first()

    suspend fun authorizeMainnet(ops: AdapterOperations): AuthorizationResult =
        ops.authorize(IDENTITY_URI, ICON_URI, IDENTITY_NAME, "solana:mainnet")

    /**
     * True when the user backed out of the wallet (its activity cancelled, or the request
     * interrupted) or declined it (remote error -1 authorization failed, -3 not signed).
     * Walks at most 8 causes.
     */
    fun isCancel(t: Throwable): Boolean {
        var cur: Throwable? = t
        var hop = 0
        while (cur != null && hop++ < 8) {
            if (cur is InterruptedException || cur is java.util.concurrent.CancellationException) return true
            if (cur is JsonRpc20Client.JsonRpc20RemoteException && (cur.code == -1 || cur.code == -3)) return true
            cur = cur.cause
        }
        return false
    }
}
