package help.nacodex.app.pay

import android.content.Context
import android.util.Log
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import com.solana.mobilewalletadapter.clientlib.TransactionResult
import help.nacodex.app.auth.NxWallet
import help.nacodex.app.auth.SessionStore
import help.nacodex.app.auth.WalletLink
import help.nacodex.app.auth.Wallets
import help.nacodex.app.core.Base58
import help.nacodex.app.data.CurrencyAmount
import help.nacodex.app.data.PayCurrency
import help.nacodex.app.data.PaymentTerms
import help.nacodex.app.data.PaymentVerify
import help.nacodex.app.data.Quote
import help.nacodex.app.net.ApiError
import help.nacodex.app.net.ApiResult
import help.nacodex.app.net.Gateways
import help.nacodex.app.net.ServiceGateway
import java.io.IOException
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Pays a quoted order from the user's wallet: the quote is re-issued, the payment terms are
 * re-read, the transaction is signed, broadcast and then verified by its signature.
 *
 * A signed transaction is irrevocable — losing the answer is never a reason to sign twice.
 * The draft keeps the signature and verification keeps asking.
 */
class NxPay(context: Context) {

    private val appCtx = context.applicationContext
    internal val rpc = SolanaRpc()

    sealed class State {
        object Quoting : State()
        object Preparing : State()

        /** Waiting for the wallet to sign. */
        object Signing : State()

        /** Signed and broadcast to the network; nothing has been paid until it verifies. */
        object Broadcasting : State()

        /** The network has not answered yet; nothing is lost — the draft keeps the signature. */
        data class Verifying(val attempt: Int, val draftId: String = "") : State()

        /** Verified. */
        data class Credited(val draftId: String, val verify: PaymentVerify) : State()

        /** The service refused the payment. */
        data class Refused(val draftId: String, val code: String, val error: ApiError? = null) : State()

        /** A failure code, with the service's error when there is one. */
        data class Failed(
            val code: String,
            val error: ApiError? = null,
            val draftId: String? = null,
        ) : State()

        /**
         * Signed but not verified. Nothing is lost and nothing may be paid again: re-opening
         * the order reads this same signature and verifies it. When [wrongWallet] is set the
         * signature is held but cannot be checked under the active account — switching to the
         * paying account restores it.
         */
        data class Pending(
            val draftId: String,
            val txSignature: String,
            val wrongWallet: Boolean = false,
        ) : State()
    }

    /**
     * @param archive stored with the draft.
     * @param requireAmount the line's price at the moment the user committed: if the quote
     * came back with a different amount, no order is created and the user re-confirms.
     * @param repo stored with the draft.
     */
    suspend fun pay(
        sender: ActivityResultSender,
        quote: Quote,
        currency: PayCurrency,
        title: String,
        archive: OrderDraftStore.Archive? = null,
        requireAmount: BigDecimal? = null,
        repo: OrderDraftStore.Repo? = null,
        onState: (State) -> Unit = {},
    ): State {
        val gw = Gateways.current(appCtx)
        val session = SessionStore.current(appCtx) ?: return State.Failed(PAY_NOT_SIGNED_IN)

        // 1. A fresh quote. Terms and prices are read now, not from yesterday's tab.
        //    A quote carrying a discount is re-verified with its code.
        onState(State.Quoting)
        val refreshed = when (val r = quote.discount?.let { gw.discountQuote(quote.request, it.code) } ?: gw.quote(quote.request)) {
            is ApiResult.Ok -> r.value
            is ApiResult.Err -> return State.Failed(PAY_QUOTE_FAILED, r.error)
        }
        val line = refreshed.lines.firstOrNull { it.currency == currency }
            ?: return State.Failed(PAY_UNKNOWN_CURRENCY)

        // The price the user looked at must still be the price on the table.
        if (requireAmount != null && line.amount.compareTo(requireAmount) != 0) {
            return State.Failed(PAY_PRICE_CHANGED)
        }

        val discountCode = refreshed.discount?.code.orEmpty()

        // 2. Draft before anything is signed.
        val draft = OrderDraftStore.create(
            ctx = appCtx,
            wallet = session.wallet,
            title = title,
            request = refreshed.request,
            intakeFormHash = refreshed.intakeFormHash,
            currency = currency,
            amount = line.amount,
            usd = refreshed.totalUsd,
            credits = refreshed.totalCr,
            ratesAsOf = refreshed.ratesAsOf,
            archive = archive,
            repo = repo,
            discountCode = discountCode,
        )

        fun dropDraft() = OrderDraftStore.discardUnsigned(appCtx, draft.id)

        val signedTx = try {
            // 3. Re-read the payment terms immediately before signing; the built-in terms
            //    stand in when the service cannot answer.
            onState(State.Preparing)
            val terms = when (val dyn = gw.paymentTerms()) {
                is ApiResult.Ok -> dyn.value
                is ApiResult.Err -> PayConfig.fallbackTerms()
            }
            if (terms.receiver.isBlank()) throw Refused(PAY_NO_RECEIVER)
            if (terms.receiver == session.wallet) throw Refused(PAY_PAYER_IS_RECEIVER)

            val wallet = session.wallet
            val plan = prepare(terms, line, wallet)

            // 4. Sign by this wallet's own interface: a linked wallet's session, or
            //    Mobile Wallet Adapter.
            onState(State.Signing)
            val kind = WalletLink.kindOfType(session.walletType)
            if (kind != null) {
                linkSignTx(kind, wallet, plan, terms.receiver)
            } else {
                // Gate on the chooser: no compatible wallet is a clean "not now", not a
                // wait on a signing sheet nobody can open.
                if (!Wallets.isMwaAvailable(appCtx)) throw Refused(PAY_NO_WALLET)
                // A silent stall (wallet app killed before it can answer) would otherwise
                // spin forever; the cap keeps the spinner honest without moving any money.
                val outcome = withTimeoutOrNull(SIGN_TIMEOUT_MS) {
                    NxWallet.adapter.transact(sender) { auth ->
                        val payer = auth.accounts.first().publicKey
                        if (!payer.contentEquals(Base58.decode(session.wallet))) throw Refused(PAY_PAYER_MISMATCH)
                        val unsigned = plan.build(payer, terms.receiver, rpc.latestBlockhash())
                        signTransactions(arrayOf(unsigned)).signedPayloads.first()
                    }
                }
                when (outcome) {
                    null -> throw Refused(PAY_TIMEOUT)
                    is TransactionResult.Success -> outcome.payload
                    is TransactionResult.NoWalletFound -> throw Refused(PAY_NO_WALLET)
                    is TransactionResult.Failure -> throw outcome.e
                }
            }
        } catch (e: CancellationException) {
            // Cancelled before anything was signed: the draft is dropped like every other
            // pre-signature outcome.
            dropDraft(); throw e
        } catch (e: Exception) {
            dropDraft(); return State.Failed(codeOf(e))
        }

        // 5. Record the signature before broadcasting, so verification can resume from it.
        val signature = try { SolanaTx.signatureOf(signedTx) } catch (_: Exception) {
            dropDraft(); return State.Failed(PAY_WALLET_ERROR)
        }
        OrderDraftStore.markSigned(appCtx, draft.id, signature)

        // 6. Broadcast to the network. A refusal here is final: nothing has been paid.
        onState(State.Broadcasting)
        try {
            rpc.sendTransaction(Base64.getEncoder().encodeToString(signedTx))
        } catch (e: CancellationException) {
            throw e
        } catch (e: SolanaRpc.RpcError) {
            // Already processed means the same transfer is on the network: exactly what we want.
            val benign = e.message.orEmpty().contains("already processed", ignoreCase = true) ||
                e.message.orEmpty().contains("already been processed", ignoreCase = true)
            if (!benign) {
                // Preflight refused to broadcast: the transfer will never run, so nothing
                // has paid and nothing ever will.
                Log.w(TAG, "broadcast refused: code=${e.code}")
                OrderDraftStore.markFailed(appCtx, draft.id, PAY_BROADCAST_REFUSED)
                return State.Failed(PAY_BROADCAST_REFUSED, draftId = draft.id)
            }
        } catch (e: Exception) {
            // Outcome unknown: the transaction may already be on the network. Verify anyway —
            // the signature is held and nothing is re-signed below.
            Log.w(TAG, "broadcast outcome unknown: ${e.javaClass.simpleName}")
        }

        // 7. Verify. The only success that credits. Resumable from a kept signature.
        return verifyLoop(gw, draft.id, signature, onState)
    }

    /**
     * Credit a fully-discounted order.
     *
     * A code that takes an order's total to zero needs no on-chain payment, so there is
     * nothing to sign, broadcast or verify: the draft is created as free from the
     * re-verified quote.
     */
    suspend fun freeOrder(
        quote: Quote,
        title: String,
        archive: OrderDraftStore.Archive? = null,
        repo: OrderDraftStore.Repo? = null,
        onState: (State) -> Unit = {},
    ): State {
        val gw = Gateways.current(appCtx)
        val session = SessionStore.current(appCtx) ?: return State.Failed(PAY_NOT_SIGNED_IN)
        val discountCode = quote.discount?.code
            ?: return State.Failed(PAY_QUOTE_FAILED)

        // Re-verify the code before creating anything: a quote that is no longer free
        // fails with price_changed.
        onState(State.Quoting)
        val refreshed = when (val r = gw.discountQuote(quote.request, discountCode)) {
            is ApiResult.Ok -> r.value
            is ApiResult.Err -> return State.Failed(PAY_QUOTE_FAILED, r.error)
        }
        if (!refreshed.isFree) return State.Failed(PAY_PRICE_CHANGED)

        // Nothing is paid; the recorded currency is the first line's, otherwise USDC.
        val currency = refreshed.lines.firstOrNull()?.currency ?: PayCurrency.USDC
        val draft = OrderDraftStore.create(
            ctx = appCtx,
            wallet = session.wallet,
            title = title,
            request = refreshed.request,
            intakeFormHash = refreshed.intakeFormHash,
            currency = currency,
            amount = BigDecimal.ZERO,
            usd = BigDecimal.ZERO,
            credits = 0,
            ratesAsOf = refreshed.ratesAsOf,
            archive = archive,
            repo = repo,
            discountCode = discountCode,
            free = true,
        )
        return State.Credited(draft.id, PaymentVerify(PaymentVerify.State.CREDITED, "", duplicate = false))
    }

    /**
     * Revisit a held signature (a process death between broadcast and verification).
     * Verification error classes are the same as a live payment: nothing found keeps
     * waiting, a refusal drops the attempt, and nothing here can pay twice — the
     * signature is read back, never produced.
     */
    suspend fun resumeVerify(
        draftId: String,
        onState: (State) -> Unit = {},
    ): State {
        val d = OrderDraftStore.get(appCtx, draftId) ?: return State.Failed(PAY_UNKNOWN_DRAFT)
        if (!d.demo && (d.state == OrderDraftStore.State.CREDITED || d.state == OrderDraftStore.State.SUBMITTED)) {
            return State.Credited(draftId, PaymentVerify(PaymentVerify.State.CREDITED, d.txSignature ?: "", duplicate = true))
        }
        val signature = d.txSignature ?: return State.Failed(PAY_UNKNOWN_DRAFT, draftId = draftId)
        if (d.demo) return State.Pending(draftId, signature)
        if (d.state == OrderDraftStore.State.FAILED) return State.Failed(d.failCode.ifBlank { PAY_VERIFY_REFUSED }, draftId = draftId)
        val session = SessionStore.current(appCtx) ?: return State.Failed(PAY_NOT_SIGNED_IN, draftId = draftId)
        if (session.wallet != d.wallet) return State.Pending(draftId, signature, wrongWallet = true)
        return verifyLoop(Gateways.current(appCtx), draftId, signature, onState)
    }

    private suspend fun verifyLoop(
        gw: ServiceGateway,
        draftId: String,
        signature: String,
        onState: (State) -> Unit,
    ): State {
        repeat(VERIFY_MAX_ATTEMPTS) { idx ->
            onState(State.Verifying(idx + 1, draftId))
            val current = OrderDraftStore.get(appCtx, draftId) ?: return State.Failed(PAY_UNKNOWN_DRAFT)
            when (val check = verifyOnce(gw, current)) {
                is Check.Credited -> return State.Credited(draftId, check.verify)
                is Check.Refused -> return State.Refused(draftId, check.code, check.error)
                is Check.Failed -> return State.Failed(check.code, check.error, draftId)
                is Check.Expired -> return State.Failed(PAY_SESSION_EXPIRED, check.error, draftId)
                Check.Waiting -> delay(VERIFY_POLL_MS)
            }
        }
        // Out of attempts: the signature stays held for a later check.
        return State.Pending(draftId, signature, wrongWallet = false)
    }

    /** One verification pass, classified. */
    sealed class Check {
        data class Credited(val verify: PaymentVerify) : Check()
        data class Refused(val code: String, val error: ApiError) : Check()
        data class Failed(val code: String, val error: ApiError?) : Check()
        data class Expired(val error: ApiError) : Check()
        object Waiting : Check()
    }

    suspend fun verifyOnce(gw: ServiceGateway, d: OrderDraftStore.Draft): Check {
        val signature = d.txSignature ?: return Check.Waiting
        val result = gw.verifyPayment(
            signature, d.currency, d.request, d.discountCode.takeIf(String::isNotBlank),
        )
        return when (classify(result)) {
            Verdict.CREDITED -> {
                OrderDraftStore.markCredited(appCtx, d.id)
                Check.Credited((result as ApiResult.Ok).value)
            }
            Verdict.FAILED -> {
                val e = (result as ApiResult.Err).error
                OrderDraftStore.markFailed(appCtx, d.id, e.code)
                Check.Failed(e.code, e)
            }
            Verdict.REFUSED -> {
                val e = (result as ApiResult.Err).error
                val code = e.code.ifBlank { e.kind.name.lowercase() }
                OrderDraftStore.markRefused(appCtx, d.id, code)
                Check.Refused(code, e)
            }
            Verdict.SESSION_EXPIRED -> Check.Expired((result as ApiResult.Err).error)
            Verdict.WAITING -> {
                // A signature the service still has not seen past the not_sent deadline
                // fails only when the chain, too, shows no trace of it.
                if (!d.demo && result is ApiResult.Ok &&
                    notSentDue(d, System.currentTimeMillis()) && !mayHaveLanded(signature)
                ) {
                    OrderDraftStore.markFailed(appCtx, d.id, PAY_NOT_SENT)
                    Check.Failed(PAY_NOT_SENT, null)
                } else {
                    Check.Waiting
                }
            }
        }
    }

    /**
     * The client's last view of the network: may this signature have landed?
     * Network or RPC trouble answers true — the draft must never be judged on a broken view.
     */
    private suspend fun mayHaveLanded(signature: String): Boolean = try {
        rpc.signatureKnown(signature)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        true
    }

    // Pre-signature: balances, decimals and token accounts are checked while the draft
    // can still be dropped.
    private suspend fun prepare(terms: PaymentTerms, line: CurrencyAmount, wallet: String): Plan {
        return when (line.currency) {
            PayCurrency.SOL -> {
                val units = toBaseUnits(line.amount, 9)
                require(units.bitLength() < 64) { "amount" }
                val lamports = units.toLong()
                val balance = rpc.balanceLamports(wallet)
                if (balance < lamports) throw Refused(PAY_INSUFFICIENT_FUNDS)
                if (balance < lamports + FEE_HEADROOM_LAMPORTS) throw Refused(PAY_FEE_SHORTFALL)
                Plan(PayCurrency.SOL, lamports, BigInteger.ZERO, "", 0, "", "", "")
            }
            PayCurrency.SKR, PayCurrency.USDC -> {
                val unit = line.currency
                val mint = line.mint?.ifBlank { null }
                    ?: if (unit == PayCurrency.SKR) terms.skrMint else terms.usdcMint
                val decimals = if (unit == PayCurrency.SKR) terms.skrDecimals else terms.usdcDecimals
                // The chain's decimals are authoritative; terms that disagree are refused,
                // not adopted.
                if (decimals != chainDecimals(unit)) throw Refused(PAY_DECIMALS_MISMATCH)
                val raw = toBaseUnits(line.amount, decimals)
                val src = rpc.tokenAccount(wallet, mint) ?: throw Refused(PAY_INSUFFICIENT_FUNDS)
                if (src.amountRaw < raw) throw Refused(PAY_INSUFFICIENT_FUNDS)
                if (rpc.balanceLamports(wallet) < FEE_HEADROOM_LAMPORTS) throw Refused(PAY_FEE_SHORTFALL)
                val dst = rpc.tokenAccount(terms.receiver, mint)
                    ?: throw Refused(PAY_RECEIVER_ACCOUNT_MISSING)
                val program = SolanaTx.tokenProgramOf(src.program) ?: throw Refused(PAY_UNKNOWN_PROGRAM)
                if (SolanaTx.tokenProgramOf(dst.program) != program) throw Refused(PAY_UNKNOWN_PROGRAM)
                Plan(unit, 0L, raw, mint, decimals, src.address, dst.address, program)
            }
        }
    }

    /**
     * Sign by a linked wallet's own interface. A kept session is reused without a new
     * handshake; a refused one falls through to connecting again, so the payer can always
     * re-approve from the wallet app. Denial passes through untouched.
     */
    private suspend fun linkSignTx(
        kind: WalletLink.Kind, wallet: String, plan: Plan, receiver: String,
    ): ByteArray {
        val kept = WalletLink.saved(appCtx, kind, wallet)
        if (kept != null) {
            try {
                return signWith(wallet, plan, receiver, kept)
            } catch (e: WalletLink.WalletError) {
                if (e.rejected) throw e
                Log.w(TAG, "kept wallet session refused (${e.code}), connecting again")
            }
        }
        val connection = WalletLink.connect(appCtx, kind, SIGN_TIMEOUT_MS)
        return signWith(wallet, plan, receiver, connection)
    }

    private suspend fun signWith(
        wallet: String,
        plan: Plan,
        receiver: String,
        connection: WalletLink.Connection,
    ): ByteArray {
        if (connection.wallet != wallet) throw Refused(PAY_PAYER_MISMATCH)
        val payer = Base58.decode(connection.wallet)
        val blockhash = rpc.latestBlockhash()
        val unsigned = plan.build(payer, receiver, blockhash)
        return WalletLink.signTransaction(appCtx, connection, unsigned, SIGN_TIMEOUT_MS)
    }

    private fun codeOf(e: Throwable): String = when {
        e is WalletLink.NoAnswer -> PAY_TIMEOUT
        e is WalletLink.WalletError ->
            if (e.rejected) PAY_CANCELLED else PAY_WALLET_ERROR
        else -> {
            // Classify the cause chain, not just the top: wrapped socket failures are
            // network trouble, not a bad payment.
            var t: Throwable? = e
            var i = 0
            var mapped: String? = null
            while (t != null && i < 8) {
                if (t is Refused) { mapped = t.code; break }
                if (t is SolanaRpc.RpcError) { mapped = PAY_RPC_ERROR; break }
                if (t is IOException) { mapped = PAY_NETWORK; break }
                t = t.cause
                i++
            }
            mapped ?: if (NxWallet.isCancel(e)) PAY_CANCELLED else PAY_WALLET_ERROR
        }
    }

    /**
     * What the verification loop may conclude from one answer. Nothing here ever
     * authorizes a second signature.
     */
    enum class Verdict { CREDITED, WAITING, SESSION_EXPIRED, FAILED, REFUSED }

    companion object {
        private const val TAG = "NxPay"
        const val VERIFY_MAX_ATTEMPTS = 24
        const val VERIFY_POLL_MS = 5_000L

        /** How long a signed draft may go unseen by the service before it may be judged not sent. */
        const val NOT_SENT_AFTER_MS = 600_000L

        /** Lamports kept back for fees on top of the payment. */
        const val FEE_HEADROOM_LAMPORTS = 100_000L

        /** Upper bound on waiting for the wallet's answer; nothing is lost by giving up. */
        private const val SIGN_TIMEOUT_MS = 120_000L

        // Failure codes surfaced while paying; the service's verify codes pass through unchanged.
        const val PAY_QUOTE_FAILED = "quote_failed"
        const val PAY_NO_RECEIVER = "receiver_not_configured"
        const val PAY_PAYER_IS_RECEIVER = "payer_is_receiver"
        const val PAY_DECIMALS_MISMATCH = "decimals_mismatch"
        const val PAY_NO_TOKEN_ACCOUNT = "no_token_account"
        const val PAY_RECEIVER_ACCOUNT_MISSING = "receiver_account_missing"
        const val PAY_UNKNOWN_PROGRAM = "unknown_token_program"
        const val PAY_INSUFFICIENT_FUNDS = "insufficient_funds"
        const val PAY_FEE_SHORTFALL = "fee_shortfall"
        const val PAY_NETWORK = "network"
        const val PAY_RPC_ERROR = "rpc_error"
        const val PAY_BROADCAST_REFUSED = "broadcast_refused"
        // The signature never reached the service, and the chain has no record of it past
        // the deadline: it was never broadcast, cannot land late, and nothing was paid.
        const val PAY_NOT_SENT = "not_sent"
        const val PAY_WALLET_ERROR = "wallet_error"
        const val PAY_NO_WALLET = "wallet_not_installed"
        const val PAY_SESSION_EXPIRED = "session_expired"
        const val PAY_TRANSACTION_FAILED = "transaction_failed"
        const val PAY_VERIFY_REFUSED = "verify_refused"
        const val PAY_CANCELLED = "cancelled"
        const val PAY_PAYER_MISMATCH = "payer_mismatch"
        const val PAY_TIMEOUT = "timeout"
        const val PAY_DISABLED = "payments_disabled"
        const val PAY_NOT_SIGNED_IN = "not_signed_in"
        const val PAY_UNKNOWN_DRAFT = "unknown_draft"
        const val PAY_PRICE_CHANGED = "price_changed"
        const val PAY_UNKNOWN_CURRENCY = "unknown_currency"

        fun classify(r: ApiResult<PaymentVerify>): Verdict = when (r) {
            is ApiResult.Ok ->
                if (r.value.state == PaymentVerify.State.CREDITED) Verdict.CREDITED else Verdict.WAITING
            is ApiResult.Err -> when (r.error.kind) {
                ApiError.Kind.UNAUTHORIZED -> Verdict.SESSION_EXPIRED
                ApiError.Kind.NETWORK,
                ApiError.Kind.SERVER,
                ApiError.Kind.RATE_LIMITED,
                ApiError.Kind.NOT_AVAILABLE,
                ApiError.Kind.PARSE -> Verdict.WAITING
                else -> if (r.error.code == PAY_TRANSACTION_FAILED) Verdict.FAILED else Verdict.REFUSED
            }
        }

        /**
         * The not_sent deadline, judged on the draft's own clock; only a signed draft can
         * reach it.
         */
        fun notSentDue(d: OrderDraftStore.Draft, nowMs: Long): Boolean {
            val signedAt = if (d.signedAtMs > 0) d.signedAtMs else d.updatedAtMs
            return d.state == OrderDraftStore.State.SIGNED &&
                signedAt > 0 && nowMs - signedAt > NOT_SENT_AFTER_MS
        }

        fun toBaseUnits(amount: BigDecimal, decimals: Int): BigInteger =
            amount.movePointRight(decimals).setScale(0, RoundingMode.UP).toBigIntegerExact()

        /** Chain-authoritative decimals per unit. */
        fun chainDecimals(c: PayCurrency): Int = when (c) {
            PayCurrency.SOL -> 9
            PayCurrency.SKR, PayCurrency.USDC -> 6
        }

        /** A displayed amount snapped to the unit's chain precision, trailing zeros dropped. */
        fun chainAmount(amount: BigDecimal, c: PayCurrency): BigDecimal =
            BigDecimal(toBaseUnits(amount, chainDecimals(c)), chainDecimals(c)).stripTrailingZeros()
    }

    internal class Refused(val code: String) : Exception(code)

    internal class Plan(
        val currency: PayCurrency,
        val lamports: Long,
        val raw: BigInteger,
        val mint: String,
        val decimals: Int,
        val source: String,
        val dest: String,
        val program: String,
    ) {
        @Throws(IOException::class)
        fun build(payer: ByteArray, receiver: String, blockhash: String): ByteArray =
            if (currency == PayCurrency.SOL) {
                SolanaTx.transferSol(payer, receiver, lamports, blockhash)
            } else {
                SolanaTx.transferChecked(payer, source, mint, dest, raw, decimals, program, blockhash)
            }
    }
}
