package help.nacodex.app.flow

import android.content.Context
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import help.nacodex.app.data.PayCurrency
import help.nacodex.app.data.Quote
import help.nacodex.app.pay.NxPay
import help.nacodex.app.pay.OrderDraftStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * App-scoped driver for the payment / order-creation flow, so a run keeps going
 * even after the screen that started it goes away.
 *
 * Collects once per start and re-emits to the UI via [state]; the singleton scope
 * outlives any single composable.
 */
object PayRunner {
    // SupervisorJob so a single failing run can't cancel the shared scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var job: Job? = null

    private val mutable = MutableStateFlow<NxPay.State?>(null)
    val state: StateFlow<NxPay.State?> = mutable

    /**
     * The [AuditFlow] generation the in-flight pay belongs to, or -1. Set by
     * [start]/[startFree] from the current flow generation; [resume] adopts it only
     * when started for the flow and otherwise clears it to -1.
     */
    @Volatile private var generation: Long = -1L
    /** The owner generation of the in-flight pay, for [AuditFlow] to match. */
    val ownerGeneration: Long get() = generation

    /** True while a pay is currently running. */
    val running: Boolean get() = job?.isActive == true

    /**
     * Start a pay, collecting its emissions for the app's lifetime rather than one
     * screen's. Runs with the application context. No-op if a pay is already running.
     */
    fun start(
        ctx: Context,
        sender: ActivityResultSender,
        quote: Quote,
        currency: PayCurrency,
        title: String,
        archive: OrderDraftStore.Archive?,
        requireAmount: java.math.BigDecimal?,
        repo: OrderDraftStore.Repo? = null,
    ) {
        if (running) return
        val appCtx = ctx.applicationContext
        mutable.value = null   // a fresh run clears any stale terminal
        // Bind this pay to the start-time audit-flow generation.
        generation = AuditFlow.generation
        job = scope.launch {
            // A cancellation surfacing while this job is still active is reported as
            // Failed; cancelling the job itself propagates silently.
            mutable.value = try {
                NxPay(appCtx).pay(
                    sender, quote, currency, title, archive, requireAmount, repo = repo,
                    onState = { mutable.value = it },
                )
            } catch (e: kotlinx.coroutines.CancellationException) {
                if (!isActive) throw e
                NxPay.State.Failed(NxPay.PAY_CANCELLED)
            }
        }
    }

    /**
     * Start a free-token order (no wallet contact) on the app-scoped [scope], so the
     * order-creation request survives navigating away from the screen.
     */
    fun startFree(
        ctx: Context,
        quote: Quote,
        title: String,
        archive: OrderDraftStore.Archive?,
        repo: OrderDraftStore.Repo? = null,
    ) {
        if (running) return
        val appCtx = ctx.applicationContext
        mutable.value = null
        generation = AuditFlow.generation
        job = scope.launch { mutable.value = NxPay(appCtx).freeOrder(quote, title, archive, repo, onState = { mutable.value = it }) }
    }

    /**
     * Resume the verify stages for an already-created [draftId] on the app-scoped
     * [scope]. With [forFlow] the run adopts the current [AuditFlow] generation;
     * otherwise it is owned by no flow (-1).
     */
    fun resume(ctx: Context, draftId: String, forFlow: Boolean = false) {
        if (running) return
        val appCtx = ctx.applicationContext
        generation = if (forFlow) AuditFlow.generation else -1L
        job = scope.launch {
            mutable.value = NxPay(appCtx)
                .resumeVerify(draftId, onState = { mutable.value = it })
        }
    }

    /** The caller has surfaced a terminal [state]; clear it so it doesn't replay. */
    fun consume() {
        if (!running) mutable.value = null
    }
}
