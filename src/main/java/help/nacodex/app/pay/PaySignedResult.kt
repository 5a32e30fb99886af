/*
 * Asks the wallet to sign one payment transaction in a single adapter session: authorize on
 * mainnet, require the first account to match the session wallet, fetch a fresh blockhash, build
 * the unsigned transaction to the terms' receiver, and return the first signed payload.
 */
package help.nacodex.app.pay

import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import com.solana.mobilewalletadapter.clientlib.TransactionResult
import help.nacodex.app.auth.NxSession
import help.nacodex.app.auth.NxWallet
import help.nacodex.app.core.Base58
import help.nacodex.app.data.PaymentTerms
import kotlinx.coroutines.CoroutineScope

private class PaySignedResult(
    private val sender: ActivityResultSender,
    private val session: NxSession,
    private val pay: NxPay,
    private val plan: NxPay.Plan,
    private val terms: PaymentTerms,
) {

    suspend operator fun invoke(scope: CoroutineScope): TransactionResult<ByteArray> {
        val adapter = NxWallet.adapter()
        return adapter.transact(sender) { _ ->
            val auth = NxWallet.authorizeMainnet(this)

            // The wallet's first account has to be the signed-in one.
            val payer = auth.accounts.first().publicKey
            // A mismatch throws Refused with payer_mismatch before any blockhash is fetched or
            // anything is signed.
            if (Base58.encode(payer) != session.wallet)
                throw NxPay.Refused("payer_mismatch")

            val blockhash = pay.rpc.latestBlockhash()
            val unsigned = plan.build(payer, terms.receiver, blockhash)

            signTransactions(arrayOf(unsigned)).signedPayloads.firstOrNull()
                ?: error("wallet returned no transaction")
        }
    }
}
