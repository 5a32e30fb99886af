/*
 * Shows one order to an admin and lets them run, deliver, fail, refund or download it. load checks
 * admin access and fetches the order through gateway.adminOrder. render stores it in shown and
 * rebuilds the whole body: status badge, info card, run card, autopilot card, timeline, then the
 * actions the status allows. Every state-changing action goes through act, which ignores a call
 * while busy and hands the request to AdminOrderActivityApplyOutcome.
 * AdminOrderActivityLiveUpdates is collected only while the screen is started.
 */
package help.nacodex.app.screens

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.google.android.material.bottomsheet.BottomSheetDialog

import help.nacodex.app.R
import help.nacodex.app.data.DisplayStatus
import help.nacodex.app.data.InboxStore
import help.nacodex.app.data.Order
import help.nacodex.app.data.OrderStatus
import help.nacodex.app.flow.AdminState
import help.nacodex.app.net.ApiResult
import help.nacodex.app.notify.NxNotify
import help.nacodex.app.ui.ButtonKind
import help.nacodex.app.ui.Fmt
import help.nacodex.app.ui.Nx
import help.nacodex.app.ui.NxActivity
import help.nacodex.app.ui.NxMessages
import help.nacodex.app.ui.NxStates
import help.nacodex.app.ui.StepState
import help.nacodex.app.ui.TextLevel
import help.nacodex.app.ui.Timeline
import help.nacodex.app.ui.TimelineStep
import help.nacodex.app.ui.Tok
import help.nacodex.app.ui.addFull

import kotlinx.coroutines.launch

/**
 * Admin view of one order: customer, scan, note, run and autopilot cards, the timeline, and the
 * actions (run the audit on an account, deliver, fail with a note, refund, download the code).
 * Live updates arrive through [NxNotify.ticks] while the screen is started.
 */
class AdminOrderActivity : NxActivity() {

    /**
     * Order id from the launch intent, used for every request and as the notification target while
     * resumed.
     */
    internal lateinit var id: String
    /**
     * Set by act before a request is launched; while true, act ignores further calls and newly
     * rendered buttons are disabled.
     */
    internal var busy = false
    /**
     * The order last passed to render.
     */
    internal var shown: Order? = null
    private lateinit var body: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no id the activity finishes and onCreate returns before building any view.
        id = intent.getStringExtra(Nav.EXTRA_ID) ?: return finish()
        body = column()
        body.addView(NxStates.skeleton(this))
        val refresh = Nx.button(this, ButtonKind.TEXT, getString(R.string.core_check_now)) { load() }
        setScreen(pushedBar(id, true, refresh), body)
        // The live-updates collector starts each time the screen reaches STARTED and is cancelled
        // when it stops.
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED, AdminOrderActivityLiveUpdates(this@AdminOrderActivity)) }
    }

    override fun onResume() {
        super.onResume()
        // Claims this id as the on-screen target, marks its inbox entries read and reloads on
        // every resume; onPause releases the target only if it still holds this id.
        NxNotify.onScreenTarget = id
        InboxStore.markTargetRead(this, id)
        load()
    }

    override fun onPause() {
        if (NxNotify.onScreenTarget == id) NxNotify.onScreenTarget = ""
        super.onPause()
    }

    override fun onSessionRestored() = load()

    /**
     * There is no quiet mode here: every load shows the loading bar, and any error replaces the
     * body with a not-available or retryable error state.
     */
    internal fun load() {
        loading(true)
        lifecycleScope.launch {
            if (!AdminState.check(this@AdminOrderActivity)) {
                loading(false)
                body.removeAllViews()
                body.addFull(NxStates.notAvailable(this@AdminOrderActivity, getString(R.string.core_admin_not_admin)))
                return@launch
            }
            val r = gateway.adminOrder(id)
            loading(false)
            when (r) {
                is ApiResult.Ok -> render(r.value)
                is ApiResult.Err -> {
                    body.removeAllViews()
                    body.addFull(
                        if (r.error.isNotAvailable) NxStates.notAvailable(this@AdminOrderActivity, getString(R.string.core_admin_queue_not_available))
                        else NxStates.error(this@AdminOrderActivity, NxMessages.of(this@AdminOrderActivity, r.error)) { load() },
                    )
                }
            }
        }
    }

    internal fun render(o: Order) {
        // shown is updated before the body is rebuilt. The badge row adds a stalled chip next to
        // the status badge when the order is stalled.
        shown = o
        body.removeAllViews()
        val (badge, on, back) = Tok.orderBadge(o)
        body.addFull(Nx.row(this, android.view.Gravity.CENTER_VERTICAL).apply {
            addView(Nx.badge(this@AdminOrderActivity, getString(badge), on, back), Nx.wrap())
            if (o.stalled) addView(Rows.stalledChip(this@AdminOrderActivity), Nx.wrap().apply { marginStart = Tok.px(this@AdminOrderActivity, R.dimen.nx_space_2) })
        })

        val info = Nx.card(this)
        info.addView(Nx.text(this, TextLevel.HEADING, Rows.orderTitle(this, o)))
        if (o.wallet.isNotBlank()) {
            info.addFull(Rows.keyValue(this, getString(R.string.core_admin_customer), o.wallet, mono = true, copyable = true), R.dimen.nx_space_2)
        }
        // The note row is always shown, with a no-note text when the customer left the note blank.
        info.addFull(Rows.keyValue(this, getString(R.string.core_admin_note), o.customerNote.ifBlank { getString(R.string.core_admin_no_note) }), R.dimen.nx_space_2)
        // Blank parts and "-" are dropped before joining, so an order whose depth label and tier
        // are blank shows only the size and amount, separated by " · ".
        val meta = listOf(Rows.depthLabel(this, o), Fmt.sizeKb(o.sizeKb), o.sizeTier, Rows.orderAmount(o))
            .filter { it.isNotBlank() && it != "-" }.joinToString(" · ")
        info.addFull(Nx.text(this, TextLevel.META, meta, R.color.nx_dim, true), R.dimen.nx_space_2)
        // The scan row shows the prep level, or "-" when it is blank, followed by the blocked and
        // warned counts.
        info.addFull(Rows.keyValue(this, getString(R.string.core_admin_scan),
            getString(R.string.core_admin_scan_value, o.prepLevel.ifBlank { "-" }, o.scanBlocked, o.scanWarned)), R.dimen.nx_space_2)
        // A source, when present, becomes a text button that opens its browser URL.
        o.source?.let { src -> info.addFull(Nx.button(this, ButtonKind.TEXT, src.label) { openUrl(src.browserUrl) }, R.dimen.nx_space_2) }
        // The server path and its copy button appear only when the path is not blank.
        if (o.serverPath.isNotBlank()) {
            info.addFull(Rows.keyValue(this, getString(R.string.core_admin_server_path), o.serverPath, true), R.dimen.nx_space_2)
            info.addFull(Nx.button(this, ButtonKind.TEXT, getString(R.string.core_admin_copy_path)) { copyText("path", o.serverPath) })
        }
        body.addFull(info, R.dimen.nx_section_gap)

        val run = Nx.card(this)
        // The run card falls back to a no-run text when runLine is blank. It adds the account line
        // and the selectable console tail only when they are not blank.
        run.addView(Nx.text(this, TextLevel.BODY_STRONG, Rows.runLine(this, o).ifBlank { getString(R.string.core_admin_run_none) }))
        AdminViews.accountLine(this, o.accountUsed, o.accountForced).takeIf { it.isNotBlank() }
            ?.let { run.addFull(Nx.text(this, TextLevel.META, it, R.color.nx_subtext), R.dimen.nx_space_1) }
        if (o.runConsoleTail.isNotBlank()) run.addFull(
            Nx.text(this, TextLevel.META, o.runConsoleTail, R.color.nx_text, true).apply { setTextIsSelectable(true) }, R.dimen.nx_space_2)
        body.addFull(run, R.dimen.nx_space_3)
        o.autopilot?.let { body.addFull(AdminViews.autopilotCard(this, it), R.dimen.nx_space_3) }

        // Every timeline entry is drawn as a done step; entries whose display status is FAILED are
        // also marked failed.
        if (o.timeline.isNotEmpty()) body.addFull(Timeline.build(this, o.timeline.map {
            TimelineStep(getString(Tok.displayBadge(it.display).first), Fmt.dateTime(it.atMs), it.note, StepState.DONE,
                failed = it.display == DisplayStatus.FAILED)
        }), R.dimen.nx_section_gap)

        renderActions(o)
    }

    private fun renderActions(o: Order) {
        val actions = Nx.col(this)
        // Buttons added through add reflect busy at render time.
        fun add(kind: ButtonKind, @StringRes label: Int, onClick: () -> Unit) =
            actions.addFull(Nx.button(this, kind, getString(label), onClick).apply { isEnabled = !busy }, R.dimen.nx_space_2)
        // Run, deliver and fail are offered only while the status is not terminal; the run label
        // says "again" once the order has a run.
        if (!o.status.isTerminal) {
            add(ButtonKind.PRIMARY, if (o.run != null) R.string.core_admin_run_audit_again else R.string.core_admin_run_audit) {
                AdminViews.askAccount(this, R.string.core_admin_run_audit_account) { acct ->
                    act(R.string.core_admin_run_audit_started, AdminOrderActivityRunAuditCall(this, o, acct))
                }
            }
            add(ButtonKind.SECONDARY, R.string.core_admin_deliver) {
                // Delivery is allowed either way; readyToDeliver only chooses which message the
                // confirmation dialog shows.
                AlertDialog.Builder(this).setTitle(R.string.core_admin_deliver_title)
                    .setMessage(if (o.run?.readyToDeliver == true) R.string.core_admin_deliver_body else R.string.core_admin_deliver_norun)
                    .setPositiveButton(R.string.core_admin_deliver) { _, _ -> act(R.string.core_admin_updated, AdminOrderActivityDeliverCall(this, o)) }
                    .setNegativeButton(R.string.action_cancel, null).show()
            }
            add(ButtonKind.DANGER, R.string.core_admin_fail) { askFailNote(o) }
        }
        // Refund is offered for failed orders and for any order with a paid amount, so a paid
        // order still in progress shows it next to the other actions.
        if (o.status == OrderStatus.FAILED || o.paidAmount != null) add(ButtonKind.SECONDARY, R.string.core_admin_refund) {
            AlertDialog.Builder(this).setMessage(R.string.core_admin_refund_body)
                .setPositiveButton(R.string.core_admin_refund) { _, _ -> act(R.string.core_admin_updated, AdminOrderActivityRefundCall(this, o)) }
                .setNegativeButton(R.string.action_cancel, null).show()
        }
        // Without deliverables, a dim text replaces the download button. The link is requested
        // only when tapped, and it is not routed through act, so it does not set busy.
        if (o.deliverables.isEmpty()) actions.addFull(Nx.text(this, TextLevel.META, getString(R.string.core_admin_download_none), R.color.nx_dim), R.dimen.nx_space_2)
        else add(ButtonKind.TEXT, R.string.core_admin_download) {
            lifecycleScope.launch {
                when (val r = gateway.adminDownloadLink(o.id)) {
                    is ApiResult.Ok -> openUrl(r.value)
                    is ApiResult.Err -> snack(NxMessages.of(this@AdminOrderActivity, r.error))
                }
            }
        }
        body.addFull(actions, R.dimen.nx_section_gap)
    }

    private fun askFailNote(o: Order) {
        val sheet = BottomSheetDialog(this)
        val note = Nx.input(this, getString(R.string.core_admin_fail_hint), 300, true)
        // The error text is set up front and hidden; the submit action receives it along with the
        // note, sheet, activity and order.
        val error = Nx.text(this, TextLevel.META, getString(R.string.core_admin_fail_required), R.color.nx_bad).also { it.visibility = View.GONE }
        val box = Nx.col(this)
        val pad = Tok.px(this, R.dimen.nx_gutter)
        box.setPadding(pad, Tok.px(this, R.dimen.nx_section_gap), pad, Tok.px(this, R.dimen.nx_section_gap))
        box.addView(Nx.text(this, TextLevel.HEADING, getString(R.string.core_admin_fail_title)))
        box.addFull(note, R.dimen.nx_space_3)
        box.addFull(error, R.dimen.nx_space_1)
        box.addFull(Nx.button(this, ButtonKind.DANGER, getString(R.string.core_admin_fail),
            AdminOrderActivitySubmitFailNote(note, error, sheet, this, o)), R.dimen.nx_space_4)
        box.addFull(Nx.button(this, ButtonKind.TEXT, getString(R.string.action_cancel),
            AdminOrderActivityCancelFailNote(sheet)), R.dimen.nx_space_1)
        sheet.setContentView(box)
        sheet.show()
    }

    /**
     * The default done message is the generic updated text.
     */
    internal fun act(@StringRes done: Int = R.string.core_admin_updated, call: suspend () -> ApiResult<Order>) {
        if (busy) return
        busy = true
        loading(true)
        // lifecycleScope ties the request to the activity, so it is cancelled if the activity is
        // destroyed.
        lifecycleScope.launch(block = AdminOrderActivityApplyOutcome(call, this, done))
    }
}
