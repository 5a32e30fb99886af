/*
 * Shows an admin screen for the automated reviewer and lets an admin steer it, once
 * AdminState.check confirms access. load runs on every resume and session restore: it fetches the
 * reviewer status, which renderStatus draws with pause and resume rows, then the approved
 * contributions. A wallet lookup lists that wallet's rewards, and a bottom sheet lets the admin
 * lower a positive reward. setPaused, loadRewards and lower share the busy flag, so only one of
 * those requests runs at a time; load does not check it. toBaseUnits turns a typed amount into
 * base units with six decimal places.
 */
package help.nacodex.app.screens

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope

import com.google.android.material.bottomsheet.BottomSheetDialog

import help.nacodex.app.R
import help.nacodex.app.data.AdminContribution
import help.nacodex.app.data.AdminReward
import help.nacodex.app.data.AutopilotStatus
import help.nacodex.app.flow.AdminState
import help.nacodex.app.net.ApiResult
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

import java.math.BigDecimal
import java.math.BigInteger

import kotlinx.coroutines.launch

/**
 * Admin console for the automated reviewer: its status and pause switches, the contributions it
 * accepted, and a reward lookup by wallet where a positive reward can be lowered.
 */
class AdminAutopilotActivity : NxActivity() {

    /**
     * Set before a pause, lookup or correction request starts and cleared when its response
     * arrives, so extra taps return at once instead of stacking requests; pauseRow also reads it
     * to disable the toggles it builds.
     */
    private var busy = false
    /**
     * These four views are assigned in onCreate, which must run before load or any handler touches
     * them.
     */
    private lateinit var status: LinearLayout
    private lateinit var accepted: LinearLayout
    private lateinit var rewards: LinearLayout
    private lateinit var wallet: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val body = column()

        status = Nx.col(this)
        body.addFull(Nx.text(this, TextLevel.HEADING, getString(R.string.core_admin_ap_title)))
        body.addFull(status, R.dimen.nx_space_2)

        // ── Rewards: look a wallet up and list its rewards ──
        val rwTitle = Nx.text(this, TextLevel.HEADING, getString(R.string.core_admin_rewards_title))
        body.addFull(rwTitle, R.dimen.nx_section_gap)
        wallet = Nx.input(this, getString(R.string.core_admin_rewards_wallet_hint), 64)
        body.addFull(wallet, R.dimen.nx_space_2)
        val find = Nx.button(this, ButtonKind.SECONDARY, getString(R.string.core_admin_rewards_find)) {
            loadRewards()
        }
        body.addFull(find, R.dimen.nx_space_2)
        rewards = Nx.col(this)
        body.addFull(rewards, R.dimen.nx_space_2)

        val title = Nx.text(this, TextLevel.HEADING, getString(R.string.core_admin_accepted_title))
        body.addFull(title, R.dimen.nx_section_gap)
        accepted = Nx.col(this)
        body.addFull(accepted, R.dimen.nx_space_2)

        setScreen(pushedBar(getString(R.string.core_admin_ap_open)), body)
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume refreshes the status and accepted list after the admin returns
        // from another screen.
        load()
    }

    override fun onSessionRestored() = load()

    private fun load() {
        loading(true)
        // The skeleton appears only on the first load, while the section is empty; later reloads
        // keep the old status until renderStatus replaces it.
        if (status.childCount == 0) status.addView(NxStates.skeleton(this, 2))
        lifecycleScope.launch {
            // A non-admin sees only the not-available message, and neither admin request is sent.
            if (!AdminState.check(this@AdminAutopilotActivity)) {
                loading(false)
                status.removeAllViews()
                status.addFull(
                    NxStates.notAvailable(this@AdminAutopilotActivity, getString(R.string.core_admin_not_admin)),
                )
                return@launch
            }
            // The status is fetched and drawn before the contributions request starts, so it can
            // appear while the list is still loading.
            val st = gateway.adminAutopilot()
            renderStatus(st)
            val acc = gateway.adminContributions(listOf("approved"))
            // The loading indicator stays on until both requests have returned.
            loading(false)
            // Clearing first keeps repeated loads from stacking copies of the list.
            accepted.removeAllViews()
            when (acc) {
                is ApiResult.Ok -> if (acc.value.isEmpty()) {
                    val t = Nx.text(
                        this@AdminAutopilotActivity, TextLevel.SECONDARY,
                        getString(R.string.core_admin_accepted_none), R.color.nx_subtext,
                    )
                    accepted.addFull(t)
                } else accepted.addFull(
                    Rows.stack(
                        this@AdminAutopilotActivity,
                        acc.value.sortedWith(AdminAutopilotActivityNewestFirst()).map {
                            Rows.adminContribution(
                                this@AdminAutopilotActivity, it,
                                AdminAutopilotActivityOpenContribution(this@AdminAutopilotActivity, it),
                            )
                        },
                    ),
                )
                is ApiResult.Err -> {
                    val err = Nx.text(
                        this@AdminAutopilotActivity, TextLevel.SECONDARY,
                        NxMessages.of(this@AdminAutopilotActivity, acc.error), R.color.nx_bad,
                    )
                    accepted.addFull(err)
                }
            }
        }
    }

    private fun renderStatus(r: ApiResult<AutopilotStatus>) {
        status.removeAllViews()
        when (r) {
            is ApiResult.Ok -> {
                val st = r.value
                // When the reviewer is off, only its reason card is shown, with "-" for a blank
                // reason, and no pause rows are added.
                if (!st.on) {
                    val off = Nx.card(this, CardKind.NESTED)
                    val t = Nx.text(
                        this, TextLevel.BODY_STRONG,
                        getString(R.string.core_admin_ap_off, st.why.ifBlank { "-" }),
                    )
                    off.addView(t)
                    status.addFull(off)
                } else {
                    val card = Nx.card(this)
                    val since = Fmt.dateTime(st.fromMs)
                    val line = getString(
                        R.string.core_admin_ap_on,
                        since,
                        st.accounts.joinToString(", ").ifBlank { "-" },
                        st.spotcheck,
                    )
                    card.addView(Nx.text(this, TextLevel.SECONDARY, line, R.color.nx_text))
                    if (st.orders.isNotEmpty()) {
                        // Each status-to-count entry is formatted by
                        // AdminAutopilotActivityStatusCountText and the entries are joined with "
                        // · "; the whole line is skipped when the map is empty.
                        val orders = st.orders.entries.joinToString(" · ", transform = AdminAutopilotActivityStatusCountText)
                        val ol = Nx.text(
                            this, TextLevel.META, getString(R.string.core_admin_ap_orders, orders),
                            R.color.nx_dim, true,
                        )
                        card.addFull(ol, R.dimen.nx_space_2)
                    }
                    status.addFull(card)
                    // The kind strings "audits" and "contributions" are what setPaused sends to
                    // the gateway.
                    status.addFull(
                        pauseRow(getString(R.string.core_admin_ap_audits), "audits", st.pausedAudits),
                        R.dimen.nx_space_2,
                    )
                    status.addFull(
                        pauseRow(getString(R.string.core_admin_ap_contribs), "contributions", st.pausedContributions),
                        R.dimen.nx_space_2,
                    )
                    val note = Nx.text(
                        this, TextLevel.META, getString(R.string.core_admin_ap_pause_note), R.color.nx_dim,
                    )
                    status.addFull(note, R.dimen.nx_space_1)
                }
            }
            is ApiResult.Err -> {
                // A failed status read still leaves a visible card with the mapped error, so the
                // section is never blank.
                val card = Nx.card(this, CardKind.WARN)
                card.addView(
                    Nx.text(this, TextLevel.BODY_STRONG, getString(R.string.core_admin_ap_unknown), R.color.nx_bad),
                )
                val detail = Nx.text(
                    this, TextLevel.META, NxMessages.of(this, r.error), R.color.nx_dim,
                )
                card.addFull(detail, R.dimen.nx_space_1)
                status.addFull(card)
            }
        }
    }

    /**
     * The toggle always requests the opposite state: for paused = true it shows a PRIMARY resume
     * button that calls setPaused(kind, false).
     */
    private fun pauseRow(label: String, kind: String, paused: Boolean): View {
        val row = Nx.card(this, CardKind.NESTED)
        row.orientation = LinearLayout.HORIZONTAL
        val left = Nx.col(this)
        left.addView(Nx.text(this, TextLevel.BODY_STRONG, label))
        val state = Nx.text(
            this, TextLevel.META,
            getString(if (paused) R.string.core_admin_ap_paused else R.string.core_admin_ap_running),
            if (paused) R.color.nx_bad else R.color.nx_good,
        )
        left.addView(state)
        row.addView(left, Nx.weight())
        val toggle = Nx.button(
            this,
            if (paused) ButtonKind.PRIMARY else ButtonKind.SECONDARY,
            getString(if (paused) R.string.core_admin_ap_resume else R.string.core_admin_ap_pause),
        ) { setPaused(kind, !paused) }
        // Disabled while another request is in flight.
        toggle.isEnabled = !busy
        row.addView(toggle, Nx.wrap())
        return row
    }

    private fun setPaused(kind: String, paused: Boolean) {
        // Reentrant taps are dropped rather than queued.
        if (busy) return
        busy = true
        loading(true)
        lifecycleScope.launch {
            val r = gateway.adminAutopilotPause(kind, paused)
            busy = false
            loading(false)
            // The server's own detail text wins; the generic mapped message is used only when the
            // detail is blank.
            if (r is ApiResult.Err) snack(r.error.detail.ifBlank { NxMessages.of(this@AdminAutopilotActivity, r.error) })
            // Render the status the write returned; re-read it when the write failed.
            val st = if (r is ApiResult.Ok) r else gateway.adminAutopilot()
            renderStatus(st)
        }
    }

    // ── Rewards ──────────────────────────────────────────────────────────────────

    private fun loadRewards() {
        // A null field becomes an empty string, and surrounding spaces are trimmed before the
        // lookup.
        val w = wallet.text?.toString()?.trim().orEmpty()
        // An empty wallet or a request already in flight returns here, leaving the current rows
        // untouched.
        if (w.isEmpty() || busy) return
        busy = true
        loading(true)
        // Rows from the previous wallet are cleared before the request, so they never show beside
        // a new result.
        rewards.removeAllViews()
        lifecycleScope.launch {
            val r = gateway.adminRewards(w)
            busy = false
            loading(false)
            when (r) {
                is ApiResult.Ok -> renderRewards(w, r.value)
                is ApiResult.Err -> {
                    val err = Nx.text(
                        this@AdminAutopilotActivity, TextLevel.SECONDARY,
                        r.error.detail.ifBlank { NxMessages.of(this@AdminAutopilotActivity, r.error) },
                        R.color.nx_bad,
                    )
                    rewards.addFull(err)
                }
            }
        }
    }

    private fun renderRewards(w: String, list: List<AdminReward>) {
        rewards.removeAllViews()
        if (list.isEmpty()) {
            val t = Nx.text(
                this, TextLevel.SECONDARY, getString(R.string.core_admin_rewards_none), R.color.nx_subtext,
            )
            rewards.addFull(t)
            return
        }
        // The index is used only for spacing: the first row gets no top margin.
        list.forEachIndexed { i, rw ->
            val row = Nx.card(this, CardKind.NESTED)
            row.orientation = LinearLayout.HORIZONTAL
            val left = Nx.col(this)
            left.addView(
                Nx.text(
                    this, TextLevel.BODY_STRONG,
                    "${AdminViews.nx(rw.amountNx)} \$Nacodex · ${rw.kind}",
                ),
            )
            // Reference, date and note, skipping blank and placeholder values.
            val why = listOf(
                rw.contributionId.ifBlank { rw.referenceId },
                Fmt.dateTime(rw.atMs),
                rw.note,
            ).filter { it.isNotBlank() && it != "-" }.joinToString(" · ")
            if (why.isNotBlank()) {
                left.addView(Nx.text(this, TextLevel.META, why, R.color.nx_dim, true))
            }
            row.addView(left, Nx.weight())
            // Only a positive reward can be lowered.
            if (rw.amountNx.signum() > 0) {
                val low = Nx.button(this, ButtonKind.TEXT, getString(R.string.core_admin_reward_lower)) {
                    askLower(w, rw)
                }
                row.addView(low, Nx.wrap())
            }
            rewards.addFull(row, if (i == 0) 0 else R.dimen.nx_space_2)
        }
    }

    private fun askLower(w: String, rw: AdminReward) {
        val dialog = BottomSheetDialog(this)
        // The numeric keyboard is only an input hint, and the text still has to be parsed before
        // use.
        val amount = Nx.input(this, getString(R.string.core_admin_reward_amount_hint), 24).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        val note = Nx.input(
            this, getString(R.string.core_admin_note_hint_internal), 300, true,
        )
        // GONE keeps the error line out of the layout until there is a message to show.
        val err = Nx.text(this, TextLevel.META, "", R.color.nx_bad).also { it.visibility = View.GONE }

        val box = Nx.col(this)
        val pad = Tok.px(this, R.dimen.nx_gutter)
        box.setPadding(pad, Tok.px(this, R.dimen.nx_section_gap), pad, Tok.px(this, R.dimen.nx_section_gap))
        box.addView(Nx.text(this, TextLevel.HEADING, getString(R.string.core_admin_reward_lower_title)))
        box.addFull(
            Nx.text(
                this, TextLevel.SECONDARY,
                getString(R.string.core_admin_reward_lower_body, AdminViews.nx(rw.amountNx)), R.color.nx_subtext,
            ),
            R.dimen.nx_space_2,
        )
        box.addFull(amount, R.dimen.nx_space_3)
        box.addFull(note, R.dimen.nx_space_2)
        box.addFull(err, R.dimen.nx_space_1)

        // The confirm handler receives the fields, the reward, the error label, this activity, the
        // sheet and the wallet, so it can read the input, report problems and close the sheet.
        val ok = Nx.button(
            this, ButtonKind.DANGER, getString(R.string.core_admin_reward_lower),
            AdminAutopilotActivityConfirmLower(amount, note, rw, err, this, dialog, w),
        )
        box.addFull(ok, R.dimen.nx_space_4)
        box.addFull(
            Nx.button(
                this, ButtonKind.TEXT, getString(R.string.action_cancel),
                AdminAutopilotActivityCancelLower(dialog),
            ),
            R.dimen.nx_space_1,
        )
        dialog.setContentView(box)
        dialog.show()
    }

    /**
     * The correction uses the same busy guard as the pause toggles and the lookup, and it sends
     * base units with the admin's note for this reward's id.
     */
    internal fun lower(w: String, rw: AdminReward, units: BigInteger, note: String) {
        if (busy) return
        busy = true
        loading(true)
        lifecycleScope.launch {
            val r = gateway.adminCorrectReward(rw.id, units, note)
            busy = false
            // The busy flag is cleared before loadRewards runs below; otherwise the reload would
            // return at its busy check.
            loading(false)
            when (r) {
                is ApiResult.Ok -> snack(getString(R.string.core_admin_reward_lowered))
                is ApiResult.Err -> AlertDialog.Builder(this@AdminAutopilotActivity)
                    .setTitle(R.string.core_admin_refused_title)
                    .setMessage(r.error.detail.ifBlank { NxMessages.of(this@AdminAutopilotActivity, r.error) })
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
            // Reload the wallet's rewards after the correction.
            wallet.setText(w)
            loadRewards()
        }
    }

    companion object {
        /**
         * Whole `$Nacodex` to base units (6 decimal places); null when the text is not a valid amount
         * or has more precision than base units can hold.
         */
        fun toBaseUnits(text: String): BigInteger? {
            // Surrounding whitespace is ignored, so " 2.5 " parses like "2.5".
            val t = text.trim()
            // The pattern allows 1 to 14 whole digits and an optional point with 0 to 6 decimals;
            // signs, commas, exponents and a leading point such as ".5" are rejected. Fourteen
            // digits can reach about 10^20 base units, beyond the range of Long, which BigInteger
            // holds.
            if (!Regex("[0-9]{1,14}([.][0-9]{0,6})?").matches(t)) return null
            // For "1.5", movePointRight(6) gives 1500000, which converts exactly.
            return try {
                // 1 NX = 10^6 base units.
                BigDecimal(t).movePointRight(6).toBigIntegerExact()
            } catch (_: ArithmeticException) {
                // A failed exact conversion yields null, the same result as text that fails the
                // pattern.
                null
            }
        }
    }

}
