package help.nacodex.app.pay

import android.os.Looper
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import com.solana.mobilewalletadapter.clientlib.TransactionResult
import help.nacodex.app.auth.NxAuth
import help.nacodex.app.auth.NxWallet
import help.nacodex.app.auth.StandInWallet
import help.nacodex.app.data.PayCurrency
import help.nacodex.app.data.Quote
import help.nacodex.app.data.QuoteRequest
import help.nacodex.app.flow.PayRunner
import help.nacodex.app.net.ApiResult
import help.nacodex.app.net.Gateways
import help.nacodex.stubs.StubServer
import java.math.BigDecimal
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NxPayTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val request = QuoteRequest("audit_with_score", "standard", listOf("universal"), listOf("practice"), 100, listOf("practice"), "")
    private val receiver get() = StubServer.settings.receiver
    private lateinit var sender: ActivityResultSender
    private lateinit var wallet: String

    @Before
    fun signIn() = runBlocking {
        sender = StandInWallet.setUp("wallet.standin", "default_token_raw" to "1000000000")
        wallet = (NxAuth(ctx).signIn(sender) as NxAuth.Outcome.Success).session.wallet
    }

    private fun quote(code: String? = null): Quote = runBlocking {
        val gw = Gateways.current(ctx)
        ((if (code == null) gw.quote(request) else gw.discountQuote(request, code)) as ApiResult.Ok).value
    }

    /** Lets PayRunner's run finish on the main looper and returns its terminal state. */
    private fun settle(): NxPay.State? {
        do { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } while (PayRunner.running)
        return PayRunner.state.value.also { PayRunner.consume() }
    }

    private fun mint(c: PayCurrency) = if (c == PayCurrency.USDC) StubServer.settings.usdcMint else StubServer.settings.skrMint

    private fun units(q: Quote, c: PayCurrency) = NxPay.toBaseUnits(q.lines.first { it.currency == c }.amount, NxPay.chainDecimals(c))

    @Test
    fun solUsdcAndSkrPaymentsMoveBalancesAndEndCredited() {
        val sol = StubServer.solana
        for (c in PayCurrency.entries) {
            val q = quote()
            val before = if (c == PayCurrency.SOL) sol.lamports(receiver).toBigInteger() else sol.account(receiver, mint(c)).amount
            PayRunner.start(ctx, sender, q, c, "Audit", null, null)
            val s = settle() as NxPay.State.Credited
            val after = if (c == PayCurrency.SOL) sol.lamports(receiver).toBigInteger() else sol.account(receiver, mint(c)).amount
            assertEquals(before + units(q, c), after)
            assertEquals(OrderDraftStore.State.CREDITED, OrderDraftStore.get(ctx, s.draftId)!!.state)
        }
    }

    /** A SOL transfer of [lamports] signed by the stand-in wallet (as [seed]) and broadcast, held by a SIGNED draft. */
    private fun signedDraft(q: Quote, lamports: Long, seed: String? = null): String = runBlocking {
        seed?.let { System.setProperty("nx.wallet.seed", it) }
        val rpc = SolanaRpc()
        val tx = (NxWallet.adapter.transact(sender) { auth ->
            signTransactions(arrayOf(SolanaTx.transferSol(auth.accounts[0].publicKey, receiver, lamports, rpc.latestBlockhash()))).signedPayloads[0]
        } as TransactionResult.Success).payload
        System.clearProperty("nx.wallet.seed")
        rpc.sendTransaction(Base64.getEncoder().encodeToString(tx))
        val line = q.lines.first { it.currency == PayCurrency.SOL }
        val d = OrderDraftStore.create(ctx, wallet, "Audit", q.request, q.intakeFormHash, PayCurrency.SOL, line.amount, q.totalUsd, q.totalCr, q.ratesAsOf)
        OrderDraftStore.markSigned(ctx, d.id, SolanaTx.signatureOf(tx))
        d.id
    }

    @Test
    fun signedDraftResumesToCreditedAndAShortOrForeignPaymentIsRefused() {
        val q = quote()
        val full = units(q, PayCurrency.SOL).toLong()
        for ((draft, code) in listOf(signedDraft(q, full) to null, signedDraft(q, full - 1) to "insufficient_payment",
            signedDraft(q, full, seed = "someone else") to "payer_mismatch")) {
            PayRunner.resume(ctx, draft)
            val s = settle()
            if (code == null) assertTrue(s is NxPay.State.Credited) else assertEquals(code, (s as NxPay.State.Refused).code)
            assertEquals(if (code == null) OrderDraftStore.State.CREDITED else OrderDraftStore.State.REFUSED, OrderDraftStore.get(ctx, draft)!!.state)
        }
    }

    @Test
    fun fullDiscountCodeGivesAFreeOrder() {
        val q = quote("FREE100")
        assertTrue(q.isFree)
        PayRunner.startFree(ctx, q, "Audit", null)
        val d = OrderDraftStore.get(ctx, (settle() as NxPay.State.Credited).draftId)!!
        assertTrue(d.free && d.state == OrderDraftStore.State.CREDITED && d.discountCode == "FREE100")
    }

    @Test
    fun aChangedPriceOrAnotherWalletStopsBeforeSigning() {
        val q = quote()
        PayRunner.start(ctx, sender, q, PayCurrency.SOL, "Audit", null, q.lines.first { it.currency == PayCurrency.SOL }.amount + BigDecimal.ONE)
        assertEquals(NxPay.PAY_PRICE_CHANGED, (settle() as NxPay.State.Failed).code)
        System.setProperty("nx.wallet.seed", "someone else")
        PayRunner.start(ctx, sender, q, PayCurrency.SOL, "Audit", null, null)
        assertEquals(NxPay.PAY_PAYER_MISMATCH, (settle() as NxPay.State.Failed).code)
        assertTrue(OrderDraftStore.all(ctx, wallet).isEmpty())
    }
}
