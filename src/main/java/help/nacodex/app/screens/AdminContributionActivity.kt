/*
 * Shows one contribution to an admin and lets them act on it. load checks admin access, fetches
 * the detail through gateway.adminContribution, stores it in shown and calls render. render
 * rebuilds the whole body: stamp, meta, autopilot card, evaluation card, text card, then the
 * actions the current status allows. Decisions go through mutate or revoke, which share the busy
 * flag so a second request is ignored while one is in flight. A tick collector reloads quietly
 * while shown says the evaluation run is STARTED, and a revoke needs a preview reporting claimed
 * == 0 before its confirm button does anything.
 */
package help.nacodex.app.screens

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.google.android.material.bottomsheet.BottomSheetDialog

import help.nacodex.app.R
import help.nacodex.app.data.AdminContributionDetail
import help.nacodex.app.data.ContributionBadge
import help.nacodex.app.data.ContributionStatus
import help.nacodex.app.data.InboxStore
import help.nacodex.app.data.RunState
import help.nacodex.app.flow.AdminState
import help.nacodex.app.net.ApiError
import help.nacodex.app.net.ApiResult
import help.nacodex.app.notify.NxNotify
import help.nacodex.app.ui.ButtonKind
import help.nacodex.app.ui.CardKind
import help.nacodex.app.ui.Fmt
import help.nacodex.app.ui.Nx
import help.nacodex.app.ui.NxActivity
import help.nacodex.app.ui.NxMessages
import help.nacodex.app.ui.NxStates
import help.nacodex.app.ui.TextLevel
import help.nacodex.app.ui.Tok
import help.nacodex.app.ui.addFull

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.launch

/** The revoke note, trimmed; when blank, shows the note-required error and returns null. */
internal fun askRevokeNoteText(note: EditText, activity: AdminContributionActivity, error: TextView): String? {
    // Shared by the confirm handler in askRevoke and by the preview action, so both refuse a blank
    // note the same way. It only shows the error and never hides it; the preview hides it itself
    // once the note passes.
    val t = note.text?.toString()?.trim().orEmpty()
    if (t.isNotEmpty()) return t
    error.text = activity.getString(R.string.core_admin_note_required)
    error.visibility = View.VISIBLE
    return null
}

/**
 * Admin review of one contribution: its text, the evaluation's proposal and console, the
 * autopilot state, and the decisions (evaluate on an account, accept, reject, revoke).
 * Reloads on each tick while an evaluation runs.
 */
class AdminContributionActivity : NxActivity() {

    /**
     * Contribution id taken from the launch intent; used for every gateway call and as the
     * notification target while resumed.
     */
    internal lateinit var id: String
    /**
     * True while mutate or revoke has a request in flight. They ignore new calls, buttons render
     * disabled, and the tick reload skips its turn.
     */
    internal var busy = false
    /**
     * Last detail returned by a successful load or mutate; the tick reload reads its run state to
     * decide whether to fetch again.
     */
    internal var shown: AdminContributionDetail? = null
    private lateinit var body: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an id there is nothing to show, so the activity finishes and onCreate returns
        // before any view is built.
        id = intent.getStringExtra(Nav.EXTRA_ID) ?: return finish()
        body = column()
        body.addView(NxStates.skeleton(this))
        val refresh = Nx.button(this, ButtonKind.TEXT, getString(R.string.core_check_now)) { load() }
        setScreen(pushedBar(id, true, refresh), body)
        // repeatOnLifecycle starts the tick collector each time the screen reaches STARTED and
        // cancels it when it stops, so quiet reloads happen only while the screen is visible.
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED, AdminContributionActivityReloadWhileRunning(this@AdminContributionActivity)) }
    }

    override fun onResume() {
        super.onResume()
        // Claims this id as the on-screen target and marks its inbox entries read, then fetches
        // fresh data on every resume, including after returning from another screen.
        NxNotify.onScreenTarget = id
        InboxStore.markTargetRead(this, id)
        load()
    }

    override fun onPause() {
        // Clears the target only if it still holds this id, so a value another screen has set is
        // left alone.
        if (NxNotify.onScreenTarget == id) NxNotify.onScreenTarget = ""
        super.onPause()
    }

    override fun onSessionRestored() = load()

    /** [quiet]: a tick reload with no loading bar, whose errors are ignored. */
    internal fun load(quiet: Boolean = false) {
        // A quiet load leaves the loading bar alone, and on error it leaves the current content
        // untouched, so a failed tick reload keeps the last good page.
        if (!quiet) loading(true)
        lifecycleScope.launch {
            // The admin check runs before the fetch; a non-admin gets the not-available state and
            // no request for the contribution is made.
            if (!AdminState.check(this@AdminContributionActivity)) {
                loading(false)
                body.removeAllViews()
                body.addFull(NxStates.notAvailable(this@AdminContributionActivity, getString(R.string.core_admin_not_admin)))
                return@launch
            }
            val r = gateway.adminContribution(id)
            if (!quiet) loading(false)
            // On success the detail is stored in shown before rendering. On error a normal load
            // replaces the body with a not-available or retryable error state, while a quiet one
            // does nothing.
            when (r) {
                is ApiResult.Ok -> { shown = r.value; render(r.value) }
                is ApiResult.Err -> if (!quiet) {
                    body.removeAllViews()
                    body.addFull(
                        if (r.error.isNotAvailable) NxStates.notAvailable(this@AdminContributionActivity, getString(R.string.core_admin_queue_not_available))
                        else NxStates.error(this@AdminContributionActivity, NxMessages.of(this@AdminContributionActivity, r.error)) { load() },
                    )
                }
            }
        }
    }

    private fun text(level: TextLevel, s: CharSequence, color: Int = R.color.nx_text, mono: Boolean = false) =
        Nx.text(this, level, s, color, mono)

    private fun render(d: AdminContributionDetail) {
        val c = d.row.contribution
        body.removeAllViews()
        // contributionStamp yields the stamp text and its two colours, destructured straight into
        // the badge arguments.
        val (stamp, on, back) = Tok.contributionStamp(this, c)
        body.addFull(Nx.badge(this, stamp, on, back), R.dimen.nx_space_1)
        body.addFull(text(TextLevel.HEADING, c.title.ifBlank { c.id }), R.dimen.nx_space_2)
        // Blank parts and "-" are dropped before joining. With a blank wallet and a date that
        // formats to "-", only the size remains, with no stray separators.
        val meta = listOf(if (d.row.wallet.isBlank()) "" else NxActivity.shortAddress(d.row.wallet),
            Fmt.size(d.row.bodyBytes), Fmt.dateTime(c.submittedAtMs)).filter { it.isNotBlank() && it != "-" }.joinToString(" · ")
        body.addFull(text(TextLevel.META, meta, R.color.nx_dim, true))
        // Only non-final contributions get the pending hint; final ones show no status line here.
        if (!c.status.isFinal) body.addFull(text(TextLevel.META, getString(R.string.core_admin_contrib_pending), R.color.nx_subtext))

        (d.autopilot ?: d.row.autopilot)?.let { ap ->
            body.addFull(AdminViews.autopilotCard(this, ap), R.dimen.nx_space_3)
            // The autopilot card prefers d.autopilot and falls back to the row's. This status,
            // score and reward line appears only when that autopilot carries a decision.
            ap.decision?.let { body.addFull(text(TextLevel.META, "${it.status} · ${it.score} · ${AdminViews.nx(it.rewardNx)} \$Nacodex", R.color.nx_subtext), R.dimen.nx_space_1) }
        }

        val eval = Nx.card(this)
        eval.addView(text(TextLevel.BODY_STRONG, getString(R.string.core_admin_eval_title)))
        val run = d.row.evalRun
        // The first matching case wins: running beats stalled, and stalled beats a FAILED or
        // FINISHED state. Any other state gives an empty line, which is skipped below. A failed
        // run without an exit code shows "?".
        val runLine = when {
            run.running -> getString(R.string.core_admin_eval_running, Fmt.dateTime(run.startedAtMs))
            run.stalled -> getString(R.string.core_admin_eval_stalled)
            run.state == RunState.FAILED -> getString(R.string.core_admin_eval_failed, run.exit?.toString() ?: "?")
            run.state == RunState.FINISHED -> getString(R.string.core_admin_eval_done, Fmt.dateTime(run.finishedAtMs))
            else -> ""
        }
        if (runLine.isNotBlank()) eval.addFull(text(TextLevel.META, runLine, R.color.nx_subtext), R.dimen.nx_space_1)
        val p = d.proposal
        // Without a proposal the card only says there is none. Otherwise the verdict, facts,
        // lists, injection flag and sweep follow.
        if (p == null) eval.addFull(text(TextLevel.SECONDARY, getString(R.string.core_admin_eval_none), R.color.nx_subtext), R.dimen.nx_space_2)
        else {
            eval.addFull(text(TextLevel.BODY_STRONG, getString(if (p.accept) R.string.core_admin_eval_accept else R.string.core_admin_eval_reject),
                if (p.accept) R.color.nx_good else R.color.nx_bad), R.dimen.nx_space_2)
            // The tier label is the first element of tierStamp, with the accepted or not-accepted
            // badge picked from the proposal's verdict; no tier means no label.
            val tier = p.tier?.let { getString(Tok.tierStamp(it, if (p.accept) ContributionBadge.ACCEPTED else ContributionBadge.NOT_ACCEPTED).first) }
            // The score is always present as text. Cost is shown as "$ " plus its plain string,
            // and discoveryCount appears only when above zero. Blank entries are filtered out, so
            // each remaining fact gets its own line.
            val facts = listOf("${p.score}", tier.orEmpty(), p.summary, p.reason, p.rationale, p.novelty,
                p.costUsd?.let { "$ ${it.toPlainString()}" }.orEmpty(), if (p.discoveryCount > 0) "${p.discoveryCount}" else "")
                .filter { it.isNotBlank() }
            facts.forEach { eval.addFull(text(TextLevel.SECONDARY, it), R.dimen.nx_space_1) }
            if (p.relatedBlocks.isNotEmpty()) eval.addFull(text(TextLevel.META, p.relatedBlocks.joinToString("\n", transform = AdminContributionActivityBulletLine)), R.dimen.nx_space_2)
            if (p.guideFeedback.isNotEmpty()) {
                eval.addFull(text(TextLevel.META, getString(R.string.core_admin_eval_guide), R.color.nx_subtext), R.dimen.nx_space_2)
                eval.addFull(text(TextLevel.META, p.guideFeedback.joinToString("\n", transform = AdminContributionActivityBulletLine)))
            }
            if (p.procedureIssues.isNotEmpty()) eval.addFull(text(TextLevel.META, p.procedureIssues.joinToString("\n", transform = AdminContributionActivityBulletLine)), R.dimen.nx_space_2)
            // The injection flag is shown as a separate strong line in the bad colour.
            if (p.injectionAttempt) eval.addFull(text(TextLevel.BODY_STRONG, getString(R.string.core_admin_eval_injection), R.color.nx_bad), R.dimen.nx_space_2)
            renderSweepText(eval, p.sweep)
        }
        // The console tail is shown even when there is no proposal, monospaced and selectable for
        // copying.
        if (d.consoleTail.isNotBlank()) eval.addFull(text(TextLevel.META, d.consoleTail, mono = true).apply { setTextIsSelectable(true) }, R.dimen.nx_space_2)
        body.addFull(eval, R.dimen.nx_section_gap)

        val txt = Nx.card(this)
        txt.addView(text(TextLevel.BODY_STRONG, getString(R.string.core_admin_contrib_text)))
        if (d.body.isBlank()) txt.addFull(text(TextLevel.SECONDARY, getString(R.string.core_admin_contrib_text_missing), R.color.nx_subtext), R.dimen.nx_space_2)
        else {
            // Bodies longer than ContributionDetailActivity.MAX_SHOWN characters are cut and given
            // an ellipsis for display; the copy button still copies the full d.body.
            val shown = if (d.body.length > ContributionDetailActivity.MAX_SHOWN) d.body.take(ContributionDetailActivity.MAX_SHOWN) + "…" else d.body
            txt.addFull(text(TextLevel.META, shown, mono = true).apply { setTextIsSelectable(true) }, R.dimen.nx_space_2)
            txt.addFull(Nx.iconButton(this, R.drawable.ic_nx_copy, getString(R.string.core_admin_contrib_text)) {
                copyText(c.id, d.body); snack(getString(R.string.core_admin_contrib_copied))
            })
        }
        if (d.note.isNotBlank()) txt.addFull(Rows.keyValue(this, getString(R.string.core_admin_note), d.note), R.dimen.nx_space_2)
        body.addFull(txt, R.dimen.nx_space_3)

        renderActions(d)
    }

    private fun renderSweepText(into: LinearLayout, sweep: String) {
        // Splits the sweep text into lines and drops blank ones; when none are left, neither the
        // heading nor the list is added.
        val lines = sweep.lines().filter { it.isNotBlank() }
        if (lines.isEmpty()) return
        into.addFull(text(TextLevel.META, getString(R.string.core_admin_eval_sweep), R.color.nx_subtext), R.dimen.nx_space_2)
        into.addFull(text(TextLevel.META, lines.joinToString("\n", transform = AdminContributionActivitySweepBulletLine)))
    }

    private fun renderActions(d: AdminContributionDetail) {
        val c = d.row.contribution
        val actions = Nx.col(this)
        // Each button added here reflects busy at render time, so once mutate finishes and
        // re-renders, the buttons come back enabled.
        fun add(kind: ButtonKind, label: String, onClick: () -> Unit) =
            actions.addFull(Nx.button(this, kind, label, onClick).apply { isEnabled = !busy }, R.dimen.nx_space_2)
        val run = d.row.evalRun
        // While a run is in progress the button is shown disabled with a do-nothing action.
        // Otherwise it reads run or rerun depending on whether any run exists, asks for an account
        // and starts the evaluation through mutate.
        if (run.running) actions.addFull(Nx.button(this, ButtonKind.SECONDARY, getString(R.string.core_admin_eval_running_btn),
            AdminContributionActivityEvalRunningNoOp).apply { isEnabled = false }, R.dimen.nx_space_2)
        else add(ButtonKind.SECONDARY, getString(if (run.state == RunState.NONE) R.string.core_admin_eval_run else R.string.core_admin_eval_rerun)) {
            AdminViews.askAccount(this, R.string.core_admin_eval_account) { a ->
                mutate(R.string.core_admin_eval_started) { gateway.adminRunContribution(id, a) }
            }
        }
        // Accept and reject are offered only before the status is final; revoke below is offered
        // only for APPROVED contributions.
        if (!c.status.isFinal) {
            actions.addFull(text(TextLevel.BODY_STRONG, getString(R.string.core_admin_contrib_decide_now)), R.dimen.nx_section_gap)
            add(ButtonKind.PRIMARY, getString(R.string.core_admin_contrib_accept)) { askDecision(d, accept = true) }
            add(ButtonKind.DANGER, getString(R.string.core_admin_contrib_reject)) { askDecision(d, accept = false) }
        }
        if (c.status == ContributionStatus.APPROVED) add(ButtonKind.DANGER, getString(R.string.core_admin_revoke)) { askRevoke() }
        body.addFull(actions, R.dimen.nx_section_gap)
    }

    /**
     * Builds the padded column with a heading that both the decision sheet and the revoke sheet
     * start from.
     */
    private fun sheetBox(@StringRes title: Int): LinearLayout = Nx.col(this).apply {
        val pad = Tok.px(this@AdminContributionActivity, R.dimen.nx_gutter)
        val gap = Tok.px(this@AdminContributionActivity, R.dimen.nx_section_gap)
        setPadding(pad, gap, pad, gap)
        addView(text(TextLevel.HEADING, getString(title)))
    }

    /** Accept (score + summary) or reject (reason + participation reward) in a sheet. */
    private fun askDecision(d: AdminContributionDetail, accept: Boolean) {
        // The proposal, when present, pre-fills the score, summary and reason inputs, so the admin
        // can confirm or edit the evaluation's values.
        val p = d.proposal
        val sheet = BottomSheetDialog(this)
        val box = sheetBox(if (accept) R.string.core_admin_contrib_accept_title else R.string.core_admin_contrib_reject_title)
        val error = text(TextLevel.META, "", R.color.nx_bad).also { it.visibility = View.GONE }
        // Shows the given missing-field message and returns false for a blank value; it is chained
        // with &&, so only the first missing field is reported.
        fun need(value: String, @StringRes missing: Int): Boolean {
            if (value.isNotBlank()) return true
            error.text = getString(missing); error.visibility = View.VISIBLE
            return false
        }
        if (accept) {
            val score = Nx.input(this, getString(R.string.core_admin_contrib_score_hint), 3).apply {
                inputType = InputType.TYPE_CLASS_NUMBER
                p?.let { setText(it.score.toString()) }
            }
            val summary = Nx.input(this, getString(R.string.core_admin_contrib_summary_hint), 500, true).apply { p?.let { setText(it.summary) } }
            box.addFull(score, R.dimen.nx_space_3)
            box.addFull(summary, R.dimen.nx_space_2)
            box.addFull(text(TextLevel.META, getString(R.string.core_admin_contrib_tier_note), R.color.nx_subtext), R.dimen.nx_space_1)
            box.addFull(error, R.dimen.nx_space_1)
            box.addFull(Nx.button(this, ButtonKind.PRIMARY, getString(R.string.core_admin_contrib_accept)) {
                // Parsing to Int and back normalises the score: " 42 " becomes "42", while "4x" or
                // blank becomes "", which need reports as missing.
                val s = score.text?.toString()?.trim()?.toIntOrNull()?.toString().orEmpty()
                val sum = summary.text?.toString()?.trim().orEmpty()
                if (need(s, R.string.core_admin_contrib_score_required) && need(sum, R.string.core_admin_contrib_summary_required)) {
                    sheet.dismiss()
                    // s.toInt() cannot fail here because s is non-empty only after toIntOrNull
                    // succeeded. The sheet closes before the request, and mutate re-renders from
                    // its response.
                    mutate(R.string.core_admin_contrib_updated) { gateway.adminAcceptContribution(id, s.toInt(), sum) }
                }
            }, R.dimen.nx_space_4)
        } else {
            val reason = Nx.input(this, getString(R.string.core_admin_contrib_reason_hint), 500, true).apply { p?.let { setText(it.reason) } }
            // The switch's checked state is sent as the participation flag of the reject call.
            val participation = com.google.android.material.materialswitch.MaterialSwitch(this).apply {
                text = getString(R.string.core_admin_contrib_participation)
            }
            box.addFull(reason, R.dimen.nx_space_3)
            box.addFull(participation, R.dimen.nx_space_2)
            box.addFull(error, R.dimen.nx_space_1)
            box.addFull(Nx.button(this, ButtonKind.DANGER, getString(R.string.core_admin_contrib_reject)) {
                val r = reason.text?.toString()?.trim().orEmpty()
                if (need(r, R.string.core_admin_contrib_reason_required)) {
                    sheet.dismiss()
                    mutate(R.string.core_admin_contrib_updated) { gateway.adminRejectContribution(id, r, participation.isChecked) }
                }
            }, R.dimen.nx_space_4)
        }
        box.addFull(Nx.button(this, ButtonKind.TEXT, getString(R.string.action_cancel)) { sheet.dismiss() }, R.dimen.nx_space_1)
        sheet.setContentView(box)
        sheet.show()
    }

    /** Revoke: a preview first (nothing changes); confirm only when nothing was claimed. */
    private fun askRevoke() {
        val sheet = BottomSheetDialog(this)
        val box = sheetBox(R.string.core_admin_revoke_title)
        box.addFull(text(TextLevel.SECONDARY, getString(R.string.core_admin_revoke_body), R.color.nx_subtext), R.dimen.nx_space_2)
        val note = Nx.input(this, getString(R.string.core_admin_note_hint_internal), 300, true)
        val info = text(TextLevel.META, "", R.color.nx_text)
        val error = text(TextLevel.META, "", R.color.nx_bad).also { it.visibility = View.GONE }
        // null until a preview returns, then true only when that preview reported claimed == 0;
        // the confirm handler reads it on each click.
        val previewed = AtomicReference<Boolean?>(null)
        // Starts disabled with a do-nothing action; the preview enables it when nothing was
        // claimed.
        val confirm = Nx.button(this, ButtonKind.DANGER, getString(R.string.core_admin_revoke_confirm),
            AdminContributionActivityConfirmRevokeNoOp).apply { isEnabled = false }
        // Each confirm click checks the note again and revokes only after a successful preview
        // said nothing was claimed.
        confirm.setOnClickListener {
            val t = askRevokeNoteText(note, this, error) ?: return@setOnClickListener
            if (previewed.get() == true) { sheet.dismiss(); revoke(t) }
        }
        // The check button runs the preview. The preview fills info with the reward count, sum and
        // claimed count, then sets previewed and the confirm button.
        val check = Nx.button(this, ButtonKind.SECONDARY, getString(R.string.core_admin_revoke_check),
            AdminContributionActivityPreviewRevoke(error, this, note, info, previewed, confirm))
        box.addFull(note, R.dimen.nx_space_3)
        box.addFull(info, R.dimen.nx_space_2)
        box.addFull(error, R.dimen.nx_space_1)
        box.addFull(check, R.dimen.nx_space_3)
        box.addFull(confirm, R.dimen.nx_space_2)
        box.addFull(Nx.button(this, ButtonKind.TEXT, getString(R.string.action_cancel)) { sheet.dismiss() }, R.dimen.nx_space_1)
        sheet.setContentView(box)
        sheet.show()
    }

    private fun revoke(note: String) {
        // Shares busy with mutate, so a revoke is ignored while another request is running.
        if (busy) return
        busy = true
        loading(true)
        lifecycleScope.launch {
            // Calls the same endpoint as the preview, passing true where the preview passes false.
            val r = gateway.adminRevokeContribution(id, note, true)
            busy = false
            loading(false)
            when (r) {
                is ApiResult.Ok -> {
                    // On success the cache is cleared and the page reloaded; the snack appends the
                    // server's export note when it is not blank.
                    Repo.clearCache()
                    snack(listOf(getString(R.string.core_admin_revoked), r.value.exportNote).filter { it.isNotBlank() }.joinToString(" "))
                    load()
                }
                is ApiResult.Err -> refused(r.error)
            }
        }
    }

    /**
     * Runs one decision request and is ignored while busy. Otherwise it shows loading and awaits
     * call. On success it renders the returned detail directly instead of reloading, clears Repo's
     * cache and shows done; on failure refused explains why.
     */
    private fun mutate(@StringRes done: Int, call: suspend () -> ApiResult<AdminContributionDetail>) {
        if (busy) return
        busy = true
        loading(true)
        lifecycleScope.launch {
            val r = call()
            // busy is cleared before rendering so the new buttons come back enabled.
            busy = false
            loading(false)
            when (r) {
                is ApiResult.Ok -> {
                    shown = r.value
                    render(r.value)
                    Repo.clearCache()
                    snack(getString(done))
                }
                is ApiResult.Err -> refused(r.error)
            }
        }
    }

    /**
     * A not-available error gets the not-available screen. A non-blank server detail is shown in a
     * dialog, except for network and unauthorized errors. Every other error becomes a snack with
     * the generic message.
     */
    private fun refused(e: ApiError) {
        if (e.isNotAvailable) notAvailable()
        else if (e.detail.isNotBlank() && e.kind != ApiError.Kind.NETWORK && e.kind != ApiError.Kind.UNAUTHORIZED)
            AlertDialog.Builder(this).setTitle(R.string.core_admin_refused_title).setMessage(e.detail).setPositiveButton(android.R.string.ok, null).show()
        else snack(NxMessages.of(this, e))
    }
}
