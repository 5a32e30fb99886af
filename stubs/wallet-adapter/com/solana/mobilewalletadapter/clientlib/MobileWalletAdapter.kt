// Stand-in for the Solana Mobile Wallet Adapter client library (com.solanamobile:mobile-wallet-adapter-clientlib-ktx),
// which no registry here serves, and for the wallet app it talks to, a host that can't be had. It declares only
// what the app calls, under the library's names, so the real library can replace it. There is no wallet app
// and no intent: the "wallet" is an ed25519 key (bcprov) held in-process that really signs messages and
// transactions. The key is picked by system properties, so a run can be a customer or an admin wallet:
//   nx.wallet.key   a key file as solana-keygen writes it (a JSON array of 64 numbers, the first 32 the seed), or
//   nx.wallet.seed  any text; its SHA-256 is the seed (default "customer").
// As with the real library, transact finds no wallet (NoWalletFound) when no activity handles solana-wallet:.
package com.solana.mobilewalletadapter.clientlib

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient.AuthorizationResult
import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient.SignMessagesResult
import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient.SignPayloadsResult
import java.io.File
import java.security.MessageDigest
import kotlin.coroutines.cancellation.CancellationException
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray

class ActivityResultSender(val rootActivity: ComponentActivity)

sealed class TransactionResult<T> {
    class Success<T>(val payload: T) : TransactionResult<T>()
    class Failure<T>(val message: String, val e: Exception) : TransactionResult<T>()
    class NoWalletFound<T>(val message: String) : TransactionResult<T>()
}

data class ConnectionIdentity(val identityUri: Uri, val iconUri: Uri, val identityName: String)

open class Blockchain(val name: String, val cluster: String)
sealed class Solana(cluster: String) : Blockchain("solana", cluster) {
    object Mainnet : Solana("mainnet")
    object Devnet : Solana("devnet")
}

interface AdapterOperations {
    suspend fun authorize(identityUri: Uri, iconUri: Uri, identityName: String, chain: String): AuthorizationResult
    suspend fun signTransactions(transactions: Array<ByteArray>): SignPayloadsResult
    suspend fun signMessagesDetached(messages: Array<ByteArray>, addresses: Array<ByteArray>): SignMessagesResult
}

class MobileWalletAdapter(private val connectionIdentity: ConnectionIdentity) {
    var blockchain: Blockchain = Solana.Devnet

    /** Authorizes, then runs [block] in the open session; runtime errors in it come back as Failure. */
    suspend fun <T> transact(
        sender: ActivityResultSender,
        block: suspend AdapterOperations.(authResult: AuthorizationResult) -> T,
    ): TransactionResult<T> {
        val query = Intent(Intent.ACTION_VIEW, Uri.parse("solana-wallet://"))
        if (sender.rootActivity.packageManager.queryIntentActivities(query, 0).isEmpty())
            return TransactionResult.NoWalletFound("No wallet found")
        val wallet = StandInWallet(key())
        return try {
            TransactionResult.Success(wallet.block(wallet.authorization()))
        } catch (e: CancellationException) {
            throw e
        } catch (e: RuntimeException) {
            TransactionResult.Failure(e.message ?: "wallet error", e)
        }
    }

    private fun key(): Ed25519PrivateKeyParameters {
        val file = System.getProperty("nx.wallet.key")
        val seed = if (file != null) JSONArray(File(file).readText()).let { a -> ByteArray(32) { a.getInt(it).toByte() } }
            else MessageDigest.getInstance("SHA-256").digest((System.getProperty("nx.wallet.seed") ?: "customer").toByteArray())
        return Ed25519PrivateKeyParameters(seed, 0)
    }

    /** The wallet app: one account, whose key signs whatever it is asked to. */
    private class StandInWallet(private val key: Ed25519PrivateKeyParameters) : AdapterOperations {
        private val publicKey = key.generatePublicKey().encoded

        fun authorization() = AuthorizationResult(arrayOf(AuthorizationResult.AuthorizedAccount(publicKey)))

        override suspend fun authorize(identityUri: Uri, iconUri: Uri, identityName: String, chain: String) = authorization()

        override suspend fun signMessagesDetached(messages: Array<ByteArray>, addresses: Array<ByteArray>) =
            SignMessagesResult(messages.map { SignMessagesResult.SignedMessage(it, arrayOf(sign(it)), arrayOf(publicKey)) }.toTypedArray())

        /** Signs each legacy transaction's message and writes the signature into the first slot. */
        override suspend fun signTransactions(transactions: Array<ByteArray>) = SignPayloadsResult(transactions.map { tx ->
            var count = 0
            var at = 0
            do { val b = tx[at].toInt() and 0xff; count = count or ((b and 0x7f) shl (7 * at)); at++ } while (b and 0x80 != 0)
            tx.copyOf().also { sign(tx.copyOfRange(at + 64 * count, tx.size)).copyInto(it, at) }
        }.toTypedArray())

        private fun sign(message: ByteArray): ByteArray =
            Ed25519Signer().run { init(true, key); update(message, 0, message.size); generateSignature() }
    }
}
