/*
 * Builds the profile tab of the home screen as one scrolling column of labelled cards: wallet,
 * rewards balance, theme, notification switches, an admin section, account requests and about
 * links. The constructor lays out the fixed parts once. refresh clears and refills four boxes
 * (walletCard, rewardsBody, adminBox, updateBox), showing a cached value at once where one exists
 * and then a result from a coroutine on the host's lifecycleScope. Each background load has its
 * own Job field, and refresh cancels the old job before it launches a new one. The downloading
 * flag is shared by startUpdate and renderUpdate, so a release check cannot wipe the progress line
 * while an update downloads.
 */
package help.nacodex.app.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.materialswitch.MaterialSwitch
import help.nacodex.app.R
import help.nacodex.app.auth.NxAuth
import help.nacodex.app.auth.SessionStore
import help.nacodex.app.auth.Wallets
import help.nacodex.app.core.NxPrefs
import help.nacodex.app.core.NxTheme
import help.nacodex.app.data.NacodexRewards
import help.nacodex.app.flow.AdminState
import help.nacodex.app.flow.AuditFlow
import help.nacodex.app.flow.ContributionTexts
import help.nacodex.app.net.ApiResult
import help.nacodex.app.ui.ButtonKind
import help.nacodex.app.ui.CardKind
import help.nacodex.app.ui.Fmt
import help.nacodex.app.ui.IconTone
import help.nacodex.app.ui.Nx
import help.nacodex.app.ui.NxChip
import help.nacodex.app.ui.NxClipFrame
import help.nacodex.app.ui.NxFrameDrawable
import help.nacodex.app.ui.NxActivity
import help.nacodex.app.ui.NxMessages
import help.nacodex.app.ui.NxStates
import help.nacodex.app.ui.TextLevel
import help.nacodex.app.ui.Tok
import help.nacodex.app.ui.addFull
import help.nacodex.app.update.NxUpdate
import java.math.BigDecimal
import java.math.BigInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ProfileTab(host: HomeActivity, ctx: Context) : HomeActivity.Tab(host, ctx) {
    /**
     * Assigned in init from the first item of the pair that tabColumn returns; the second item is
     * the column that every section is added to.
     */
    private val root: View
    /**
     * These four containers are placed in the layout once in init. Their children are removed and
     * rebuilt on each refresh or render call, so the section order never changes.
     */
    private val walletCard = Nx.card(ctx)
    private val rewardsBody = Nx.col(ctx)
    private val adminBox = Nx.col(ctx)
    private val updateBox = Nx.col(ctx)
    /**
     * adminJob and updateJob are each replaced on every launch, and the old one is cancelled
     * first, so a slow older answer cannot paint over a newer one.
     */
    private var adminJob: Job? = null
    private var updateJob: Job? = null
    /**
     * Set to true once startUpdate has passed the install-permission check, and set back to false
     * when download returns. While true, a second startUpdate call and every renderUpdate call do
     * nothing.
     */
    private var downloading = false
    /**
     * Holds the rewards load started by refresh.
     */
    private var job: Job? = null

    init {
        val cols = tabColumn(ctx)
        root = cols.first
        // The order of the addFull calls below is the order on screen.
        cols.second.apply {
            addFull(Nx.text(ctx, TextLevel.TITLE, ctx.getString(R.string.set_title)))

            // WALLET
            addFull(Nx.label(ctx, ctx.getString(R.string.set_wallet)), top = R.dimen.nx_space_4)
            addFull(walletCard)

            // BALANCE
            addFull(Nx.label(ctx, ctx.getString(R.string.set_balance)), top = R.dimen.nx_section_gap)
            addFull(Nx.card(ctx, CardKind.PRICE).apply { addFull(rewardsBody) })

            // THEME
            addFull(Nx.label(ctx, ctx.getString(R.string.set_theme)), top = R.dimen.nx_section_gap)
            addFull(Nx.card(ctx).apply { addFull(themeChips()) })

            // NOTIFICATIONS
            addFull(Nx.label(ctx, ctx.getString(R.string.set_notifications)), top = R.dimen.nx_section_gap)
            addFull(Nx.card(ctx).apply {
                addFull(switchRow(ctx.getString(R.string.set_ntf_audit), null,
                    createSwitch().apply {
                        // The stored value is set before the listener is attached, so this first
                        // assignment does not write the preference back or ask for permission.
                        isChecked = NxPrefs.notifyAudit(ctx)
                        setOnCheckedChangeListener { _, on ->
                            NxPrefs.setNotifyAudit(ctx, on)
                            // Permission is asked for only when a switch is turned on; turning it
                            // off just stores false.
                            if (on) host.requestNotifications()
                        }
                    }))
                addFull(switchRow(ctx.getString(R.string.set_ntf_contrib), null,
                    createSwitch().apply {
                        isChecked = NxPrefs.notifyContrib(ctx)
                        setOnCheckedChangeListener { _, on ->
                            NxPrefs.setNotifyContrib(ctx, on)
                            if (on) host.requestNotifications()
                        }
                    }))
                addFull(switchRow(ctx.getString(R.string.rw_ntf_switch), null,
                    createSwitch().apply {
                        isChecked = NxPrefs.notifyRewards(ctx)
                        setOnCheckedChangeListener { _, on ->
                            NxPrefs.setNotifyRewards(ctx, on)
                            if (on) host.requestNotifications()
                        }
                    }))
            }); addFull(adminBox)

            // ACCOUNT
            addFull(Nx.label(ctx, ctx.getString(R.string.set_account)), top = R.dimen.nx_section_gap)
            addFull(Nx.card(ctx).apply {
                addFull(linkRow(ctx.getString(R.string.set_export), R.color.nx_text) {
                    // The mail body is filled with the session's wallet address (see
                    // requestByEmail).
                    requestByEmail(R.string.acc_export_subject, R.string.acc_export_body) })
                addFull(linkRow(ctx.getString(R.string.set_delete), R.color.nx_bad) { confirmDelete() })
                addFull(Nx.text(ctx, TextLevel.META,
                    ctx.getString(R.string.acc_requests_note, "support@mail.example"), R.color.nx_subtext), top = R.dimen.nx_space_2)
            })

            // ABOUT
            addFull(Nx.label(ctx, ctx.getString(R.string.set_about)), top = R.dimen.nx_section_gap)
            addFull(Nx.card(ctx).apply {
                addFull(updateBox)
                addFull(linkRow(ctx.getString(R.string.set_open_web), R.color.nx_text, R.drawable.ic_nx_external,
                    ProfileTabOpenWebsite(host)), top = R.dimen.nx_space_2)
                addFull(linkRow(ctx.getString(R.string.set_privacy), R.color.nx_text, R.drawable.ic_nx_external,
                    ProfileTabOpenPrivacy(host)))
                addFull(linkRow(ctx.getString(R.string.set_terms), R.color.nx_text, R.drawable.ic_nx_external,
                    ProfileTabOpenTerms(host)))
                addFull(linkRow(ctx.getString(R.string.set_copyright), R.color.nx_text, R.drawable.ic_nx_external,
                    ProfileTabOpenCopyright(host)))
                addFull(linkRow(ctx.getString(R.string.set_support), R.color.nx_text) {
                    requestByEmail(R.string.acc_support_subject, R.string.acc_support_body) })
                addFull(linkRow(ctx.getString(R.string.set_licences), R.color.nx_text) {
                    dialog(R.string.set_licences, R.string.core_licences_body) })
            })
        }
    }
    override val view: View get() = root

    private fun createSwitch(): MaterialSwitch = MaterialSwitch(ctx).apply {
        trackTintList = Tok.csl(ctx, R.color.nx_switch_track)
        thumbTintList = Tok.csl(ctx, R.color.nx_switch_thumb)
        // The minimum height keeps the switch at least the size of the touch target, even inside
        // dense rows.
        minimumHeight = Tok.px(ctx, R.dimen.nx_touch_min)
    }

    private fun switchRow(title: String, sub: String?, sw: MaterialSwitch): View =
        Nx.row(ctx).apply {
            minimumHeight = Tok.px(ctx, R.dimen.nx_row_height_dense)
            addView(Nx.col(ctx).apply {
                addView(Nx.text(ctx, TextLevel.BODY, title))
                if (sub != null) addView(Nx.text(ctx, TextLevel.META, sub, R.color.nx_subtext))
            }, Nx.weight())
            sw.contentDescription = title      // the switch is announced by the row's title
            addView(sw)
            // Tapping anywhere on the row toggles the switch.
            isClickable = true
            // toggle goes through setChecked, so the switch's OnCheckedChangeListener fires and a
            // tap on the row stores the preference just as a tap on the switch does.
            setOnClickListener { sw.toggle() }
        }

    private fun linkRow(title: String, inkRes: Int, iconRes: Int? = null,
                        onClick: () -> Unit): View =
        Nx.row(ctx).apply {
            minimumHeight = Tok.px(ctx, R.dimen.nx_row_height_dense)
            isClickable = true; isFocusable = true
            background = NxFrameDrawable(fill = Tok.states(0, Tok.c(ctx, R.color.nx_card2)),
                cornerPx = Tok.pxf(ctx, R.dimen.nx_corner_nested))
            setOnClickListener { onClick() }
            addView(Nx.text(ctx, TextLevel.BODY, title, inkRes), Nx.weight())
            // Rows with no icon get a chevron; the external links pass their own icon.
            addView(Nx.icon(ctx, iconRes ?: R.drawable.ic_nx_chevron_right, R.color.nx_dim))
        }

    /** Light, night and system chips; the chosen mode is applied through NxTheme. */
    private fun themeChips(): View = Nx.row(ctx).also { row ->
        val modes = listOf(
            NxTheme.Mode.LIGHT to R.string.set_theme_light,
            NxTheme.Mode.NIGHT to R.string.set_theme_night,
            NxTheme.Mode.SYSTEM to R.string.set_theme_system)
        // The mode is read only once, when the chips are built; after that, only taps change which
        // chip is checked.
        val current = NxTheme.current(ctx)
        // The chips are kept in a list so a tap can uncheck the others.
        val group = mutableListOf<NxChip>()
        modes.forEachIndexed { i, (mode, label) ->
            val chip = Nx.chip(ctx, ctx.getString(label)).apply {
                isChecked = mode == current
                setOnClickListener {
                    group.forEach { it.isChecked = it === this }   // check the tapped chip at once
                    NxTheme.set(host, mode)
                }
            }
            group.add(chip)
            // Only chips after the first get a start margin, so the gap appears only between
            // chips.
            row.addView(chip, Nx.weight().apply { if (i > 0) marginStart = Tok.px(ctx, R.dimen.nx_space_2) })
        }
    }

    // ADMIN. Shown only when the account is an admin.
    private fun renderAdmin(enabled: Boolean) {
        // Clearing first means repeated calls, from the cached value and then from the server,
        // never stack two sections. When the result is false, the box stays empty with no label.
        adminBox.removeAllViews()
        if (!enabled) return
        adminBox.addFull(Nx.label(ctx, ctx.getString(R.string.core_admin_label)),
            top = R.dimen.nx_section_gap)
        adminBox.addFull(Nx.card(ctx).apply {
            addFull(linkRow(ctx.getString(R.string.core_admin_queue), R.color.nx_text) {
                host.startActivity(Nav.adminQueue(host)) })
            addFull(Nx.text(ctx, TextLevel.META,
                ctx.getString(R.string.core_admin_queue_sub), R.color.nx_subtext))
            addFull(linkRow(ctx.getString(R.string.core_admin_ap_open), R.color.nx_text) {
                host.startActivity(Nav.adminAutopilot(host)) }, top = R.dimen.nx_space_3)
            addFull(linkRow(ctx.getString(R.string.core_admin_history_open), R.color.nx_text) {
                host.startActivity(Nav.adminHistory(host)) }, top = R.dimen.nx_space_3)
            addFull(linkRow(ctx.getString(R.string.core_admin_users_open), R.color.nx_text) {
                host.startActivity(Nav.adminUsers(host)) }, top = R.dimen.nx_space_3)
        })
    }

    // UPDATE. The installed version, plus an update offer when a newer release is known.
    private fun renderUpdate(r: NxUpdate.Release?) {
        if (downloading) return   // leave the progress line alone during a download
        updateBox.removeAllViews()
        // The installed-version row always comes first, whether or not an update is offered.
        updateBox.addView(Rows.keyValue(ctx, ctx.getString(R.string.set_version, "1.0.19"), ""))
        // If newer returns null, only the version row is left and no offer is shown.
        val rel = NxUpdate.newer(r) ?: return
        updateBox.addFull(Nx.text(ctx, TextLevel.SECONDARY,
            ctx.getString(R.string.upd_available, rel.name), R.color.nx_text), top = R.dimen.nx_space_2)
        updateBox.addFull(
            Nx.button(ctx, ButtonKind.PRIMARY,
                ctx.getString(R.string.upd_button, rel.name)) { startUpdate(rel) },
            top = R.dimen.nx_space_2)
    }

    fun startUpdate(r: NxUpdate.Release) {
        // A second tap while a download runs is ignored.
        if (downloading) return
        if (!NxUpdate.canInstall(ctx)) {
            // Permission off: explain and open the settings page. The user comes back and taps again.
            host.snack(ctx.getString(R.string.upd_allow_install))
            // If no activity can handle the settings intent, the snack message is the only
            // feedback.
            try { host.startActivity(NxUpdate.installPermissionIntent(ctx)) } catch (_: ActivityNotFoundException) {}
            return
        }
        // Set before the box is rebuilt. A refresh during the download then shows the cached
        // release through renderUpdate, which returns early, and the progress line stays.
        downloading = true
        updateBox.removeAllViews()
        updateBox.addView(Rows.keyValue(ctx, ctx.getString(R.string.set_version, "1.0.19"), ""))
        val progress = Nx.text(ctx, TextLevel.SECONDARY,
            ctx.getString(R.string.upd_progress, 0), R.color.nx_subtext)
        updateBox.addFull(progress, top = R.dimen.nx_space_2)
        // Cancels a pending release check as well as any earlier download job, since both share
        // updateJob.
        updateJob?.cancel()
        updateJob = host.lifecycleScope.launch {
            // Last progress value shown, shared with the progress callback.
            val lastShown = AtomicReference<Int?>(-1)
            // The callback gets the tab and the progress view so it can update the text during the
            // download.
            val out = NxUpdate.download(ctx, r, ProfileTabShowUpdateProgress(lastShown, this@ProfileTab, progress))
            // Cleared before the outcome is handled so the renderUpdate call at the end is not
            // blocked.
            downloading = false
            when (out) {
                is NxUpdate.Outcome.Ready -> try {
                    host.startActivity(out.install)
                } catch (_: ActivityNotFoundException) {
                    host.snack(ctx.getString(R.string.upd_no_installer))
                }
                is NxUpdate.Outcome.Failed -> host.snack(ctx.getString(when (out.why) {
                    NxUpdate.Failure.NETWORK -> R.string.upd_failed_network
                    NxUpdate.Failure.SIGNER -> R.string.upd_failed_signer
                    else -> R.string.upd_failed_check
                }))
            }
            // Called with the same release, so if it is still newer than the installed one, the
            // offer button appears again.
            renderUpdate(r)   // back to rest: the offer stays visible to retry
        }
    }

    override fun refresh() {
        // ABOUT. Show the cached release at once, then check in the background.
        renderUpdate(NxUpdate.cached(ctx))
        // No check during a download.
        if (!downloading) {
            updateJob?.cancel()
            // The check's result repaints the box only if no download has started since, because
            // renderUpdate returns early while downloading is true.
            updateJob = host.lifecycleScope.launch { renderUpdate(NxUpdate.check(ctx)) }
        }
        // WALLET
        renderWallet()
        // ADMIN. Cached first, then the server's answer.
        renderAdmin(AdminState.cached(ctx))
        adminJob?.cancel()
        // The cached flag is drawn first so the section does not flicker; the server's answer then
        // redraws it through the same clear-and-fill path.
        adminJob = host.lifecycleScope.launch { renderAdmin(AdminState.check(ctx)) }
        // BALANCE
        job?.cancel()
        rewardsBody.removeAllViews()
        // A one-row skeleton fills the card until the gateway answers.
        rewardsBody.addView(NxStates.skeleton(ctx, rows = 1))
        job = host.lifecycleScope.launch {
            // On success the skeleton is removed and renderRewards adds to the now empty box.
            when (val r = host.gateway.rewards()) {
                is ApiResult.Ok -> { rewardsBody.removeAllViews(); renderRewards(r.value) }
                is ApiResult.Err -> {
                    rewardsBody.removeAllViews()
                    rewardsBody.addView(
                        if (r.error.isNotAvailable) NxStates.notAvailable(ctx, ctx.getString(R.string.core_balance_not_available))
                        else NxStates.error(ctx, NxMessages.of(ctx, r.error), ProfileTabRetryRefresh(this@ProfileTab)))
                }
            }
        }
    }

    /**
     * Appends to rewardsBody without clearing it, so the caller must empty it first; refresh does
     * this.
     */
    private fun renderRewards(w: NacodexRewards) {
        // Total first; the USD estimate follows only when a rate is known.
        rewardsBody.addView(Nx.text(ctx, TextLevel.DISPLAY,
            Fmt.nacodex(w.totalNx, w.decimals), R.color.nx_gold, mono = true))
        w.usdPerNacodex?.let { rate ->
            val usd = BigDecimal(w.totalNx, w.decimals).multiply(rate)
            rewardsBody.addView(Nx.text(ctx, TextLevel.META,
                ctx.getString(R.string.set_balance_usd, Fmt.amount(usd, 2)), R.color.nx_subtext))
        }
        // Per source lines, fixed order, zeros omitted.
        val lines = listOf("contribution" to R.string.rw_kind_contribution,
            "rule_usage" to R.string.rw_kind_rule_usage,
            "audit_discovery" to R.string.rw_kind_audit_discovery,
            "audit_purchase" to R.string.rw_kind_audit_purchase)
        var first = true
        for ((kind, label) in lines) {
            // A kind missing from byKind counts as zero. Keys not in this list are never shown.
            val v = w.byKind[kind] ?: BigInteger.ZERO
            // Zero and negative amounts are both skipped.
            if (v.signum() <= 0) continue
            rewardsBody.addFull(Rows.keyValue(ctx, ctx.getString(label),
                Fmt.nacodex(v, w.decimals), emphasis = true),
                top = if (first) R.dimen.nx_space_3 else R.dimen.nx_space_1)
            first = false
        }
        // The empty note depends only on the total being exactly zero, not on the per-kind lines.
        if (w.totalNx.signum() == 0) {
            rewardsBody.addFull(Nx.text(ctx, TextLevel.META,
                ctx.getString(R.string.rw_empty), R.color.nx_subtext), top = R.dimen.nx_space_2)
        }
        // The claim note is always added last, whatever the amounts are.
        rewardsBody.addFull(Nx.text(ctx, TextLevel.META,
            ctx.getString(if (w.claimEnabled) R.string.rw_claim_open else R.string.rw_claim_later),
            R.color.nx_dim), top = R.dimen.nx_space_3)
    }

    private fun renderWallet() {
        walletCard.removeAllViews()
        // The session may be null. Then wallet becomes blank, the signed-out text is shown and no
        // copy button is added.
        val session = SessionStore.current(ctx)
        walletCard.addView(Nx.row(ctx).apply {
            // The connected wallet's own app icon when it is installed here, else a generic glyph.
            val pkg = session?.walletType?.let { Wallets.of(it) }?.packages
                ?.firstOrNull { p ->
                    try { ctx.packageManager.getApplicationInfo(p, 0); true }
                    catch (_: Exception) { false }
                }
            val mark: View = if (pkg != null) {
                NxClipFrame(ctx).apply {
                    setSquircle(true)
                    addView(ImageView(ctx).apply {
                        // The icon is hidden from accessibility services because the address text
                        // beside it carries the meaning.
                        setImageDrawable(ctx.packageManager.getApplicationIcon(pkg))
                        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    })
                }
            } else {
                Nx.glyphBox(ctx, R.drawable.ic_nx_wallet, R.color.nx_icon, R.color.nx_card2, R.dimen.nx_avatar)
            }
            // Both the app icon and the glyph are drawn in the same square avatar size.
            addView(mark, LinearLayout.LayoutParams(
                Tok.px(ctx, R.dimen.nx_avatar), Tok.px(ctx, R.dimen.nx_avatar)))
            val wallet = session?.wallet.orEmpty()
            addView(Nx.col(ctx).apply {
                setPadding(Tok.px(ctx, R.dimen.nx_space_3), 0, 0, 0)
                addView(Nx.text(ctx, TextLevel.BODY,
                    if (wallet.isBlank()) ctx.getString(R.string.core_signed_out)
                    else NxActivity.shortAddress(wallet), mono = true))
                addView(Nx.text(ctx, TextLevel.META,
                    Wallets.titleOf(session?.walletType.orEmpty()), R.color.nx_dim))
            }, Nx.weight())
            if (wallet.isNotBlank()) {
                addView(Nx.iconButton(ctx, R.drawable.ic_nx_copy,
                    ctx.getString(R.string.cd_copy_address), IconTone.PLAIN) {
                    // The label passed to copyText is "wallet".
                    host.copyText("wallet", wallet)     // copies the FULL address, never the short form
                })
            }
        })
        walletCard.addFull(Nx.button(ctx, ButtonKind.DANGER,
            ctx.getString(R.string.set_disconnect)) { disconnect() }, top = R.dimen.nx_space_4)
    }

    private fun disconnect() {
        // Sign-out and the clearing of local state run before the connect screen starts, so it
        // opens with nothing left over from the old session.
        NxAuth(ctx).signOut()
        AdminState.clear(ctx)     // a disconnect leaves no hints behind
        ContributionTexts.clear(ctx)
        AuditFlow.reset(ctx)      // any half-made report leaves with the session
        Repo.clearCache()
        // NEW_TASK together with CLEAR_TASK removes the old activities, so Back cannot return to
        // the signed-in screens; finish then closes the host.
        host.startActivity(Nav.connect(host).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        host.finish()
    }

    /** Asks for confirmation before the account is deleted. */
    private fun confirmDelete() {
        // The sheet is built with host, an activity context, instead of ctx.
        val sheet = BottomSheetDialog(host)
        sheet.setContentView(Nx.col(host).apply {
            setPadding(Tok.px(host, R.dimen.nx_gutter), Tok.px(host, R.dimen.nx_section_gap),
                Tok.px(host, R.dimen.nx_gutter), Tok.px(host, R.dimen.nx_section_gap))
            addView(Nx.text(host, TextLevel.HEADING, host.getString(R.string.set_delete_confirm_title)))
            addFull(Nx.text(host, TextLevel.BODY, host.getString(R.string.set_delete_confirm_body),
                R.color.nx_subtext), top = R.dimen.nx_space_2)
            addFull(Nx.button(host, ButtonKind.DANGER,
                host.getString(R.string.set_delete_confirm_action),
                ProfileTabRequestDeletion(sheet, this@ProfileTab)), top = R.dimen.nx_space_4)
            addFull(Nx.button(host, ButtonKind.TEXT, host.getString(R.string.action_cancel),
                ProfileTabCancelDeletion(sheet)), top = R.dimen.nx_space_2)
        })
        sheet.show()
    }

    /** Sends the request by mail, with the wallet address in the body. */
    internal fun requestByEmail(subject: Int, body: Int) {
        // With no session the address is blank and is replaced by "-" in the body.
        val wallet = SessionStore.current(ctx)?.wallet.orEmpty()
        // ACTION_SENDTO with a bare mailto: URI limits the chooser to mail apps; the recipient
        // comes from EXTRA_EMAIL.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).apply {
            putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
            putExtra(Intent.EXTRA_SUBJECT, ctx.getString(subject))
            putExtra(Intent.EXTRA_TEXT, ctx.getString(body,
                wallet.ifBlank { "-" }, "1.0.19"))
        }
        try { host.startActivity(intent) }
        catch (_: ActivityNotFoundException) {
            // No mail app: copy the address instead.
            host.copyText("email", "support@mail.example")
            host.snack(ctx.getString(R.string.acc_no_mail_app, "support@mail.example"))
        }
    }

    private fun dialog(title: Int, message: Int) {
        // Passing null as the positive button's listener means the button just dismisses the
        // dialog.
        AlertDialog.Builder(host).setTitle(title).setMessage(message)
            .setPositiveButton(R.string.action_done, null).show()
    }
}
