/*
 * Runs one wallet session: authorizes on mainnet, fetches a login challenge for the first
 * account's Base58 address, and has the wallet sign the challenge bytes, returning address, nonce
 * and signature; onStep fires before the fetch and before signing.
 */
package help.nacodex.app.auth

import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import com.solana.mobilewalletadapter.clientlib.TransactionResult

import help.nacodex.app.core.Base58
import help.nacodex.app.net.ApiResult
import help.nacodex.app.net.ServiceGateway

import kotlinx.coroutines.CoroutineScope

/** Authorizes with the wallet, fetches a login nonce from the gateway and has the wallet sign it. */
internal suspend fun CoroutineScope.signWithWallet(
    sender: ActivityResultSender,
    onStep: (NxAuth.Step) -> Unit,
    gateway: ServiceGateway,
): TransactionResult<NxAuth.Signed> {
    val mwa = NxWallet.adapter()

    return mwa.transact(sender) { _ ->
        val auth = NxWallet.authorizeMainnet(this)
        val account = auth.accounts.first()
        val address = Base58.encode(account.publicKey)

        onStep(NxAuth.Step.REQUESTING_NONCE)
        // Throwing here ends the transact block, so a gateway error never reaches the signing
        // step.
        val challenge = when (val r = gateway.authNonce(address)) {
            is ApiResult.Ok -> r.value
            is ApiResult.Err -> throw NxAuth.GatewayFailure(r.error)
        }

        onStep(NxAuth.Step.SIGNING_NONCE)
        val bytesToSign = challenge.bytesToSign(address)
        val signed = signMessagesDetached(
            arrayOf(bytesToSign),
            arrayOf(account.publicKey),
        )
        // Only the first signature of the first message is kept; an empty reply throws.
        val signature = signed.messages.firstOrNull()?.signatures?.firstOrNull()
            ?: throw IllegalStateException("wallet returned no signature")

        NxAuth.Signed(address, challenge.nonce, signature)
    }
}
