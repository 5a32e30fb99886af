/*
 * Shows one order and keeps it current, whether it is a local draft or a backend order. onCreate
 * reads the id, shows a skeleton and runs tick each time the screen reaches STARTED. onResume runs
 * load, which cancels any earlier fetch, fetches the order once and renders either the order or an
 * error state. tick fetches only when no load is active, and re-renders only when the result
 * differs from `shown`. Draft ids never reach the network: they render from OrderDraftStore and
 * forward to the backend order once submitted. The companion's countTiles builds severity tiles
 * that other screens can reuse with a filter.
 */
package help.nacodex.app.screens

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import help.nacodex.app.R
import help.nacodex.app.auth.SessionStore
import help.nacodex.app.catalog.AuditCatalog
import help.nacodex.app.data.DisplayStatus
import help.nacodex.app.data.InboxStore
import help.nacodex.app.data.Order
import help.nacodex.app.data.OrderStatus
import help.nacodex.app.data.RepoSource
import help.nacodex.app.data.Severity
import help.nacodex.app.data.SeverityCounts
import help.nacodex.app.flow.PayRunner
import help.nacodex.app.net.ApiError
import help.nacodex.app.net.ApiResult
import help.nacodex.app.notify.NxNotify
import help.nacodex.app.pay.OrderDraftStore
import help.nacodex.app.pay.PayConfig
import help.nacodex.app.ui.ButtonKind
import help.nacodex.app.ui.Fmt
import help.nacodex.app.ui.Nx
import help.nacodex.app.ui.NxActivity
import help.nacodex.app.ui.NxFrameDrawable
import help.nacodex.app.ui.NxMessages
import help.nacodex.app.ui.NxStates
import help.nacodex.app.ui.ScoreRingView
import help.nacodex.app.ui.StepState
import help.nacodex.app.ui.TextLevel
import help.nacodex.app.ui.Timeline
import help.nacodex.app.ui.TimelineStep
import help.nacodex.app.ui.Tok
import help.nacodex.app.ui.addFull
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Order detail — one screen for every status.
 *
 * Status, timeline, details and score come from the backend order. Draft ids
 * (`local-…`) render locally from the draft store.
 */
class OrderDetailActivity : NxActivity() {

    private lateinit var id: String
    private lateinit var body: LinearLayout

    // Latest rendered order, so a re-check skips no-op full re-renders.
    private var shown: Order? = null
    /**
     * Job of the latest load fetch. tick skips its own fetch while this is active, and load and
     * onPause cancel it so only one fetch drives rendering.
     */
    private var loadJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an order id there is nothing to show, so the screen closes before any field is
        // set.
        val oid = intent.getStringExtra(Nav.EXTRA_ID)
        if (oid == null) {
            finish()
            return
        }
        id = oid
        body = column()
        // Four placeholder rows stand in until the first render or error state clears the body.
        body.addView(NxStates.skeleton(this, 4))
        // The bar title uses shortId, so draft ids show eight characters after their prefix.
        setScreen(pushedBar(shortId(id), true), body)
        lifecycleScope.launch {
            // repeatOnLifecycle starts tick each time the lifecycle reaches STARTED and cancels it
            // when it drops below. It runs once per start, then again on every NxNotify tick.
            repeatOnLifecycle(Lifecycle.State.STARTED) { tick(); collectTicks() }
        }
    }

    override fun onResume() {
        super.onResume()
        // Marks this order as on screen and its inbox entries as read.
        NxNotify.onScreenTarget = id
        // Runs after onScreenTarget is set, so entries for this order are marked read while it is
        // visible.
        InboxStore.markTargetRead(this, id)
        // Every resume does a full load, even if tick already ran for the same start.
        load()
    }

    override fun onPause() {
        // Clears the target only if it still holds this id, so a value set by another screen is
        // left alone.
        if (NxNotify.onScreenTarget == id) NxNotify.onScreenTarget = ""
        // Stops an unfinished fetch so it does not keep loading for a paused screen.
        loadJob?.cancel()
        super.onPause()
    }

    /**
     * After a session restore the order is fetched again through the normal load path.
     */
    override fun onSessionRestored() = load()

    /**
     * Re-fetches the order unless a load is running and re-renders only when
     * it changed. Drafts render locally.
     */
    internal suspend fun tick() {
        // Drafts are read from local storage, so they re-render on every tick without the loadJob
        // check.
        if (Nav.isDraftId(id)) {
            renderDraft()
            return
        }
        val p = loadJob
        // A running load will render its own result, so tick does not start a second fetch.
        if (p != null && p.isActive) return
        val order = gateway.order(id)
        // Uses equals against the last rendered order, so an identical answer leaves the views
        // untouched. An error result is ignored and the current view stays.
        if (order is ApiResult.Ok && order.value != shown) renderOrder(order.value)
    }

    /**
     * Example: "local-abcdef123456" becomes "abcdef12". Backend ids are returned unchanged.
     */
    private fun shortId(s: String): String =
        if (Nav.isDraftId(s)) s.removePrefix("local-").take(8) else s

    internal fun load() {
        // Cancels a previous fetch so two responses cannot render out of order.
        loadJob?.cancel()
        if (Nav.isDraftId(id)) {
            renderDraft()
            return
        }
        loading(true)
        loadJob = lifecycleScope.launch {
            val order = gateway.order(id)
            // The loading indicator is turned off before either branch, so it ends on success and
            // on failure alike.
            loading(false)
            when (order) {
                is ApiResult.Ok -> renderOrder(order.value)
                is ApiResult.Err -> {
                    // Clearing shown makes the next successful tick render even an order equal to
                    // the one shown before the error.
                    shown = null
                    body.removeAllViews()
                    when {
                        // Not-available errors get their own state with the order-specific message
                        // and no retry.
                        order.error.isNotAvailable() -> body.addFull(
                            NxStates.notAvailable(
                                this@OrderDetailActivity, getString(R.string.core_order_not_available),
                            ),
                        )
                        // A missing order gets an error with no retry action, since retrying would
                        // give the same answer.
                        order.error.kind == ApiError.Kind.NOT_FOUND -> body.addFull(
                            NxStates.error(this@OrderDetailActivity, NxMessages.of(this@OrderDetailActivity, order.error), null),
                        )
                        else -> body.addFull(
                            NxStates.error(this@OrderDetailActivity, NxMessages.of(this@OrderDetailActivity, order.error), LoadRetry(this@OrderDetailActivity)),
                        )
                    }
                }
            }
        }
    }

    // --- local draft -------------------------------------------------------

    internal fun renderDraft() {
        val ctx = this
        // A draft that cannot be read shows a not-found error without retry.
        val draft = OrderDraftStore.get(ctx, id)
        body.removeAllViews()
        if (draft == null) {
            body.addFull(NxStates.error(ctx, getString(R.string.core_err_not_found), null))
            return
        }
        // Once submitted, the backend order replaces the draft: the screen opens the order by its
        // audit id and finishes, so Back does not return to the draft.
        if (draft.state == OrderDraftStore.State.SUBMITTED && draft.auditId != null) {
            startActivity(Nav.order(ctx, draft.auditId))
            finish()
            return
        }
        // The size tier comes from the catalog for the draft's size in KB and is shown next to the
        // size.
        val tier = AuditCatalog.load(ctx).tierFor(draft.request.sizeKb)
        val card = Nx.card(ctx)
        card.addView(Nx.text(ctx, TextLevel.BODY_STRONG, draft.title))
        draft.repo?.let { sourceRows(card, it.source) }
        card.addFull(Rows.keyValue(
            ctx, getString(R.string.cat_depth_label),
            depthLabel(draft.request.effort.ifBlank { draft.request.depth }),
        ), R.dimen.nx_space_2)
        card.addFull(Rows.keyValue(
            ctx, getString(R.string.core_size),
            "${Fmt.sizeKb(draft.request.sizeKb)} · ${Fmt.tierLabel(tier)}", true,
        ))
        card.addFull(Rows.keyValue(
            ctx, getString(R.string.chk_total),
            "${Fmt.amount(draft.amount, decimals(draft.currency.key))} ${draft.currency.key}", true,
        ))
        // Demo drafts never get a transaction link.
        txLink(card, draft.txSignature, demo = draft.demo)
        body.addFull(card)

        val isCredited = draft.state == OrderDraftStore.State.CREDITED
        val isFailed = draft.state == OrderDraftStore.State.FAILED
        val isRefused = draft.state == OrderDraftStore.State.REFUSED
        // A different connected wallet changes the wording — the button never.
        val wrongWallet = SessionStore.current(ctx)?.wallet?.let { it != draft.wallet } == true
        val paidNote = Fmt.dateTime(draft.createdAtMs)
        val submitNote: String
        val submitMark: StepState
        // Failed, refused and credited are checked before wrongWallet, so the wallet note appears
        // only for drafts still waiting on confirmation.
        when {
            isFailed -> {
                submitNote = NxMessages.pay(ctx, draft.failCode)
                submitMark = StepState.DONE
            }
            isRefused -> {
                submitNote = NxMessages.payRefused(ctx, draft.failCode)
                submitMark = StepState.DONE
            }
            isCredited -> {
                submitNote = ""
                submitMark = StepState.DONE
            }
            wrongWallet -> {
                submitNote = getString(R.string.core_pay_wrong_wallet, NxActivity.shortAddress(draft.wallet))
                submitMark = StepState.ACTIVE
            }
            else -> {
                submitNote = getString(R.string.chk_confirming)
                submitMark = StepState.ACTIVE
            }
        }
        val steps = listOf(
            TimelineStep(
                name = getString(R.string.ord_status_paid),
                time = paidNote,
                note = submitNote,
                state = submitMark,
                failed = isFailed || isRefused,
            ),
            TimelineStep(
                name = getString(R.string.core_ord_received),
                time = "",
                note = listOfNotNull(
                    draft.repo?.source?.label,
                    if (isCredited) getString(if (draft.repo != null) R.string.core_repo_resend_body else R.string.sub_failed) else null,
                ).joinToString("\n"),
                state = if (isCredited) StepState.ACTIVE else StepState.TODO,
            ),
            TimelineStep(getString(R.string.ord_status_running), "", "", StepState.TODO),
            TimelineStep(getString(R.string.ord_status_delivered), "", "", StepState.TODO),
        )
        // The timeline sits in its own card, separated from the details card by the card gap.
        val timelineCard = Nx.card(ctx)
        timelineCard.addView(Timeline.build(ctx, steps))
        body.addFull(timelineCard, R.dimen.nx_card_gap)

        // The action button depends only on the draft state.
        when (draft.state) {
            // A credited draft still needs its code. The primary button opens the upload screen,
            // with the label depending on whether a repo is attached.
            OrderDraftStore.State.CREDITED -> body.addFull(
                Nx.button(
                    ctx, ButtonKind.PRIMARY,
                    getString(if (draft.repo != null) R.string.core_repo_send else R.string.sub_title),
                ) { startActivity(Nav.upload(ctx, draft.id)) }, R.dimen.nx_section_gap,
            )
            // Signed or refused drafts offer a re-check. It resumes the payment flow unless one is
            // already running, then re-renders via tick.
            OrderDraftStore.State.SIGNED, OrderDraftStore.State.REFUSED -> body.addFull(
                Nx.button(ctx, ButtonKind.SECONDARY, getString(R.string.core_check_again)) {
                    // The running check keeps a second payment flow from starting for the same
                    // draft.
                    if (!PayRunner.running) PayRunner.resume(ctx, draft.id)
                    lifecycleScope.launch { renderDraftLater() }
                }, R.dimen.nx_section_gap,
            )
            else -> Unit
        }
    }

    // --- backend order -----------------------------------------------------

    private fun renderOrder(order: Order) {
        // shown is set first, so a tick arriving during this render compares against the order now
        // on screen.
        shown = order
        body.removeAllViews()
        val ctx = this
        // Tok.orderBadge supplies the label resource and the foreground and background colors as
        // one triple.
        val (labelRes, fg, bg) = Tok.orderBadge(order)
        // Badge, running-since, refunded badge, spacer and re-check button.
        val statusRow = Nx.row(ctx)
        statusRow.addView(
            Nx.badge(ctx, getString(labelRes), fg, bg),
            Nx.wrap(),
        )
        val runningAt = runningSince(order)
        // The "since" time appears only while the order displays as running and a start time is
        // known.
        if (order.display == DisplayStatus.RUNNING && runningAt != null) {
            val since = Nx.text(
                ctx, TextLevel.META,
                getString(R.string.core_ord_since, Rows.hhmm(runningAt)),
                R.color.nx_dim, mono = true,
            )
            statusRow.addView(since, Nx.wrap().apply { marginStart = Tok.px(ctx, R.dimen.nx_space_2) })
        }
        // A refunded order gets a second badge after the main one.
        if (order.display == DisplayStatus.REFUNDED) {
            statusRow.addView(
                Nx.badge(ctx, getString(R.string.ord_refunded), R.color.nx_good, R.color.nx_good_soft),
                Nx.wrap().apply { marginStart = Tok.px(ctx, R.dimen.nx_space_2) },
            )
        }
        // The spacer pushes the re-check button to the row's end.
        statusRow.addView(View(ctx), Nx.spacer())
        // Terminal orders cannot change, so they get no re-check button. The button calls load,
        // which cancels any fetch in progress.
        if (!order.status.isTerminal) {
            statusRow.addView(Nx.button(ctx, ButtonKind.TEXT, getString(R.string.core_check_now)) { load() })
        }
        body.addFull(statusRow)

        // Details card: title, source rows and order facts.
        val info = Nx.card(ctx)
        info.addView(Nx.text(ctx, TextLevel.BODY_STRONG, Rows.orderTitle(ctx, order)))
        order.source?.let { sourceRows(info, it) }
        Rows.depthLabel(ctx, order).takeIf(String::isNotBlank)?.let {
            info.addFull(Rows.keyValue(ctx, getString(R.string.cat_depth_label), it), R.dimen.nx_space_2)
        }
        // The order's file count first; the local draft is the fallback.
        val stored = OrderDraftStore.forAudit(ctx, order.id)
        // Example: fileCount 0 with a draft archive of 12 files gives 12. With no archive the
        // repo's count is used, and otherwise 0.
        val files = when {
            order.fileCount > 0 -> order.fileCount
            else -> stored?.archive?.files ?: stored?.repo?.files ?: 0
        }
        // Example: 12 files gives the size plus a plural "12 files". With 0 files and a non-blank
        // tier, the tier follows the size. With neither, only the size is shown.
        val size = Fmt.sizeKb(order.sizeKb) + when {
            files > 0 -> " · " + info.resources.getQuantityString(R.plurals.pl_files, files, files)
            order.sizeTier.isNotBlank() -> " · ${order.sizeTier}"
            else -> ""
        }
        info.addFull(Rows.keyValue(ctx, getString(R.string.core_size), size, true))
        if (order.prepLevel.isNotBlank()) {
            info.addFull(Rows.keyValue(
                ctx, getString(R.string.prep_level_label), order.prepLevel, true,
            ))
        }
        // Without a paid amount the draft's amount stands in.
        val total = when {
            // The draft amount is used only when the backend reports no paid amount and the
            // draft's amount is above zero.
            order.paidAmount == null && stored != null && stored.amount.signum() > 0 ->
                "${Fmt.amount(stored.amount, decimals(stored.currency.key))} ${stored.currency.key}"
            else -> Rows.orderAmount(order)
        }
        // A blank total leaves out the row entirely.
        if (total.isNotBlank()) {
            info.addFull(Rows.keyValue(ctx, getString(R.string.chk_total), total, true))
        }
        // Backend orders are never demo, so a non-blank signature always gets a link.
        txLink(info, order.txSignature, demo = false)
        body.addFull(info, R.dimen.nx_space_2)

        // Timeline card — customer progression.
        val timelineCard = Nx.card(ctx)
        // Steps come from steps(order), which follows the backend plan rather than the draft
        // states.
        timelineCard.addView(Timeline.build(ctx, steps(order)))
        body.addFull(timelineCard, R.dimen.nx_card_gap)

        // Result card only for delivered orders.
        if (order.status == OrderStatus.DELIVERED ||
            order.display == DisplayStatus.DELIVERED
        ) {
            // The result card is added when either the status or the display state says delivered.
            body.addFull(resultCard(order), R.dimen.nx_card_gap)
        }

    }

    /**
     * Start of the running step: the current run's start, else the latest
     * running event, else the order's start.
     */
    private fun runningSince(order: Order): Long? =
        order.run?.startedAtMs
            ?: order.timeline.lastOrNull { it.display == DisplayStatus.RUNNING }?.atMs
            ?: order.startedAtMs

    /// Customer timeline from the step plan; the active running step carries
    /// the ETA estimate.
    private fun steps(order: Order): List<TimelineStep> {
        // The catalog supplies the size tier used for the ETA estimate.
        val catalog = AuditCatalog.load(this)
        // Any depth text containing "deep", in any case, or the id "high" counts as high;
        // everything else is medium. Example: "Deep scan" gives high.
        val depth = if (order.depthId == "high" || order.depth.contains("deep", ignoreCase = true)) "high" else "medium"
        // The ETA is computed once but shown only as the note of the active running step.
        val eta = getString(R.string.core_eta_estimate, Fmt.eta(catalog.tierFor(order.sizeKb), depth))
        val runningAt = runningSince(order)
        // The set of display states seen in the timeline tells OrderSteps.plan which steps have
        // happened.
        val events = order.timeline.map { it.display }.toMutableSet()
        // A started run counts as running even without a running event.
        if (order.run?.startedAtMs != null) events.add(DisplayStatus.RUNNING)
        // The note of the latest FAILED event, or empty when there is none, becomes the failed
        // step's note.
        val failure = order.timeline.lastOrNull { it.display == DisplayStatus.FAILED }?.note.orEmpty()
        // OrderSteps.plan decides which customer steps appear and their states. Each step is then
        // given its label, time and note.
        return OrderSteps.plan(order.display, events).map { entry ->
            val current = entry.state == StepState.ACTIVE
            when (entry.step) {
                CustomerStep.PAID -> TimelineStep(
                    getString(R.string.ord_status_paid), Fmt.dateTime(order.submittedAtMs), "", entry.state,
                )
                // With no RECEIVED event, the submission time stands in as the step's time.
                CustomerStep.RECEIVED -> TimelineStep(
                    getString(R.string.core_ord_received),
                    stepText(stepAt(order, DisplayStatus.RECEIVED)).ifBlank { Fmt.dateTime(order.submittedAtMs) },
                    listOfNotNull(
                        order.source?.label,
                        if (current) getString(R.string.core_ord_received_note) else null,
                    ).joinToString("\n"),
                    entry.state,
                )
                // The queued step shows its event time, or nothing when there is none.
                CustomerStep.QUEUED -> TimelineStep(getString(R.string.core_ord_queued), stepText(stepAt(order, DisplayStatus.QUEUED)), "", entry.state)
                CustomerStep.RUNNING -> TimelineStep(
                    getString(R.string.ord_status_running),
                    when {
                        // The active running step reads "since hh:mm". A finished one shows the
                        // full date and time, or nothing when no start is known.
                        current && runningAt != null ->
                            getString(R.string.core_ord_since, Rows.hhmm(runningAt))
                        else -> stepText(runningAt)
                    },
                    if (current) eta else "",
                    entry.state,
                )
                // Without a REVIEW event, the run's finish time is used, but never while the order
                // still displays as running.
                CustomerStep.REVIEW -> TimelineStep(
                    getString(R.string.core_ord_review),
                    stepText(stepAt(order, DisplayStatus.REVIEW)
                        ?: order.run?.finishedAtMs?.takeIf { order.display != DisplayStatus.RUNNING }),
                    "",
                    entry.state,
                )
                // finishedAtMs stands in only when the order displays as delivered.
                CustomerStep.DELIVERED -> TimelineStep(
                    getString(R.string.ord_status_delivered),
                    stepText(stepAt(order, DisplayStatus.DELIVERED)
                        ?: order.finishedAtMs?.takeIf { order.display == DisplayStatus.DELIVERED }),
                    "",
                    entry.state,
                )
                // The failed step falls back to finishedAtMs whatever the display state, and is
                // marked as failed.
                CustomerStep.FAILED -> TimelineStep(
                    getString(R.string.core_ord_failed),
                    stepText(stepAt(order, DisplayStatus.FAILED) ?: order.finishedAtMs),
                    failure,
                    entry.state,
                    failed = true,
                )
                CustomerStep.REFUNDED -> TimelineStep(
                    getString(R.string.ord_refunded),
                    stepText(stepAt(order, DisplayStatus.REFUNDED)),
                    "",
                    entry.state,
                )
            }
        }
    }

    /**
     * When a status appears more than once, the last event wins.
     */
    private fun stepAt(order: Order, status: DisplayStatus): Long? =
        order.timeline.lastOrNull { it.display == status }?.atMs

    /**
     * A null time gives an empty string, which Timeline rows show as no time.
     */
    private fun stepText(at: Long?): String = at?.let { Fmt.dateTime(it) }.orEmpty()

    private fun resultCard(order: Order): View {
        val ctx = this
        val card = Nx.card(ctx)
        // A null score means no ring and no start padding, and the title falls back to the verdict
        // or to "not scored".
        val score = order.complianceScore
        val bandLabel = score?.let { Tok.band(it).first }
        val row = Nx.row(ctx)
        if (score != null) {
            row.addView(ScoreRingView(ctx).apply { set(score, Tok.band(score).second) })
        }
        val summary = Nx.col(ctx)
        summary.setPadding(if (score != null) Tok.px(ctx, R.dimen.nx_space_4) else 0, 0, 0, 0)
        summary.addView(
            Nx.text(
                ctx, TextLevel.DISPLAY,
                order.verdict.ifBlank { getString(bandLabel ?: R.string.core_not_scored) },
            ),
        )
        summary.addView(Nx.text(ctx, TextLevel.META, getString(R.string.ord_score), R.color.nx_dim))
        row.addView(summary, Nx.weight())
        card.addView(row)
        // Missing counts become an empty SeverityCounts. The null filter and null toggle make the
        // tiles display-only.
        card.addFull(countTiles(ctx, order.severityCounts ?: SeverityCounts(), null, null), R.dimen.nx_space_4)
        card.addFull(
            Nx.button(ctx, ButtonKind.PRIMARY, getString(R.string.ord_view_result)) {
                // The full result opens on its own screen for this order id.
                startActivity(Nav.result(ctx, order.id))
            },
            R.dimen.nx_space_4,
        )
        return card
    }

    /// Source row plus an open-in-browser button, shared by the live order
    /// and the draft.
    private fun sourceRows(card: LinearLayout, src: RepoSource) {
        // The source label row is followed by a text button that opens the source's browser URL.
        card.addFull(Rows.keyValue(this, getString(R.string.core_repo_source), src.label, true), R.dimen.nx_space_2)
        card.addFull(
            Nx.button(this, ButtonKind.TEXT, getString(R.string.core_repo_open)) { openUrl(src.browserUrl) }
                .icon(R.drawable.ic_nx_external)
                .also {
                    // The description adds the external-link hint to the button's own label.
                    it.contentDescription = getString(R.string.core_repo_open) + ". " + getString(R.string.cd_open_external)
                    // Start gravity keeps the icon and label aligned with the key-value rows
                    // above.
                    it.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                },
        )
    }

    /** Solscan link for a payment tx — never for demo ids. */
    private fun txLink(card: LinearLayout, sig: String?, demo: Boolean) {
        // Blank signatures and demo payments get no explorer button.
        if (sig.isNullOrBlank() || demo) return
        card.addFull(
            Nx.button(this, ButtonKind.TEXT, getString(R.string.ord_transaction)) {
                // The signature is placed straight into the explorer path.
                openUrl(PayConfig.EXPLORER_TX + sig)
            }.icon(R.drawable.ic_nx_external)
                .also {
                    // The description uses the explorer string rather than the visible label.
                    it.contentDescription = getString(R.string.cd_open_explorer)
                    it.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                },
            R.dimen.nx_space_1,
        )
    }

    /**
     * "deep" is tested before "standard", so text containing both maps to deep. Unknown values are
     * shown as given, e.g. "quick" stays "quick".
     */
    private fun depthLabel(d: String) = when {
        d == "deep" || d == "high" || d.contains("deep", true) -> getString(R.string.cat_depth_deep)
        d == "standard" || d == "medium" || d.contains("standard", true) -> getString(R.string.cat_depth_standard)
        else -> d
    }

    /** Decimals for a quote currency. */
    private fun decimals(cur: String) = when (cur) {
        "SOL" -> 4
        "SKR" -> 0
        else -> 2
    }

    /**
     * Holds countTiles so other screens can build the same severity tiles without this activity.
     */
    companion object {
        /**
         * Severity tiles, each tinted by its own hue: non-zero counts stand
         * out, zero or filtered-out counts read subdued. Wide screens get one
         * row of all severities, narrow ones the first three and then the rest.
         */
        fun countTiles(
            ctx: Context,
            counts: SeverityCounts,
            shown: Set<Severity>?,
            onToggle: ((Severity) -> Unit)?,
        ): View {
            // Screens at least 336 dp wide get every severity on one line.
            val oneRow = ctx.resources.configuration.screenWidthDp >= 336
            val col = Nx.col(ctx)
            // A narrow layout puts the first three severities on one line and the rest on a
            // second.
            val rows = if (oneRow) listOf(Severity.entries) else listOf(Severity.entries.take(3), Severity.entries.drop(3))
            rows.forEachIndexed { i, severities ->
                val line = Nx.row(ctx, 48)
                severities.forEachIndexed { j, sev ->
                    val n = counts.of(sev)
                    // A null filter means every severity is active.
                    val active = shown == null || sev in shown
                    val (fg, tone) = Tok.severity(sev)
                    // Example: an active severity with count 0 is still dim, and a filtered-out
                    // one is dim whatever its count.
                    val muted = n == 0 || !active
                    val color = if (muted) R.color.nx_dim else fg
                    val bg = if (muted) R.color.nx_card2 else tone
                    val tile = Nx.col(ctx).apply {
                        gravity = Gravity.CENTER
                        minimumHeight = Tok.px(ctx, R.dimen.nx_sev_tile_height)
                        minimumWidth = Tok.px(ctx, R.dimen.nx_sev_tile_min_width)
                        // The tile background is a rounded frame filled with the chosen tone or
                        // the muted card color.
                        background = NxFrameDrawable(
                            ColorStateList.valueOf(Tok.c(ctx, bg)),
                            cornerPx = Tok.pxf(ctx, R.dimen.nx_corner_nested),
                        )
                    }
                    tile.addView(Nx.text(ctx, TextLevel.TITLE, n.toString(), color, mono = true).apply {
                        gravity = Gravity.CENTER
                    })
                    val caption = ctx.getString(Tok.severityLabel(sev))
                    tile.addView(Nx.text(ctx, TextLevel.MICRO, caption, color).apply {
                        gravity = Gravity.CENTER
                        // Small captions get slight letter spacing and stay on one line, so tiles
                        // keep a steady height.
                        letterSpacing = 0.04f
                        maxLines = 1
                    })
                    // With a toggle, each tile is clickable and its description reads the count
                    // plus the on or off filter state. Without one, it reads the count and
                    // caption.
                    if (onToggle != null) {
                        tile.isClickable = true
                        tile.isFocusable = true
                        tile.setOnClickListener { onToggle(sev) }
                        val onOff = ctx.getString(if (active) R.string.cd_sev_filter_on else R.string.cd_sev_filter_off, caption)
                        tile.contentDescription = "$n $onOff"
                    } else tile.contentDescription = "$n $caption"
                    // Tiles share each line by equal weight. Only tiles after the first get a
                    // start gap.
                    line.addView(tile, Nx.weight().apply {
                        if (j > 0) marginStart = Tok.px(ctx, R.dimen.nx_sev_tile_gap)
                    })
                }
                // A narrow line with fewer than three tiles gets a trailing spacer with the same
                // gap.
                if (!oneRow && severities.size < 3) {
                    line.addView(View(ctx), Nx.spacer().apply {
                        marginStart = Tok.px(ctx, R.dimen.nx_sev_tile_gap)
                    })
                }
                // The first line has no top margin, and later lines are separated by the tile gap.
                col.addView(line, Nx.matchWrap(if (i == 0) 0 else R.dimen.nx_sev_tile_gap, ctx))
            }
            return col
        }
    }

}
