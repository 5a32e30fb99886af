/*
 * Shows the result screen for a paid or free order draft and follows its upload until it finishes.
 * onCreate loads the draft named in the intent, then builds the arc image, the title, the short
 * id, a total card, a notification switch, an upload-status block and two actions. Upload status
 * comes from UploadRunner.state. It is rendered once at creation, and then again by a collector
 * that runs while the screen is started. renderUpload clears and refills the status block, reading
 * the draft from OrderDraftStore each time. arcPlayed is saved with the instance state so a
 * recreated screen does not replay the arc.
 */
package help.nacodex.app.screens

import android.animation.ValueAnimator
import android.graphics.drawable.Animatable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.materialswitch.MaterialSwitch
import help.nacodex.app.R
import help.nacodex.app.core.NxPrefs
import help.nacodex.app.flow.UploadRunner
import help.nacodex.app.pay.OrderDraftStore
import help.nacodex.app.pay.PayConfig
import help.nacodex.app.repo.RepoError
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
import kotlinx.coroutines.launch

class PaidActivity : NxActivity() {
    /**
     * internal so other code in the module can read it; set in onCreate before anything else uses
     * it.
     */
    internal lateinit var draftId: String
    private lateinit var uploadBox: LinearLayout
    private var notifySwitch: MaterialSwitch? = null
    /**
     * true once the arc has been set up in this instance, and restored from K_ARC after
     * recreation.
     */
    private var arcPlayed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // a missing id or a draft gone from the store closes the screen before any view is built.
        draftId = intent.getStringExtra(Nav.EXTRA_ID) ?: run { finish(); return }
        arcPlayed = savedInstanceState?.getBoolean(K_ARC, false) ?: false
        val d = OrderDraftStore.get(this, draftId) ?: run { finish(); return }

        val col = column().also { it.gravity = Gravity.CENTER_HORIZONTAL }

        // the arc animates only once per screen instance
        val play = !arcPlayed && ValueAnimator.areAnimatorsEnabled()
        val img = ImageView(this)
        img.setImageResource(
            if (play) R.drawable.nx_arc_detect_anim else R.drawable.nx_arc_detect
        )
        img.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        // starting is posted so it runs after the image is attached; with as? a drawable that is
        // not Animatable just stays still.
        if (play) img.post { (img.drawable as? Animatable)?.start() }
        col.addView(
            img,
            LinearLayout.LayoutParams(Tok.dp(this, 96), Tok.dp(this, 64)).apply {
                topMargin = Tok.px(this@PaidActivity, R.dimen.nx_section_gap)
            },
        )
        // set whether or not it animated, so onSaveInstanceState stores true and a recreation
        // shows the static image.
        arcPlayed = true

        col.addFull(
            Nx.text(
                this, TextLevel.DISPLAY,
                getString(if (d.free) R.string.chk_free_title else R.string.chk_paid_title),
            ).also { it.gravity = Gravity.CENTER },
            R.dimen.nx_space_4,
        )
        // the audit id is shown when present; otherwise the local id without its prefix, cut to 8
        // characters, e.g. "local-ab12cd34ef" gives "ab12cd34".
        col.addFull(
            Nx.text(
                this, TextLevel.META,
                d.auditId ?: d.id.removePrefix("local-").take(8),
                R.color.nx_dim, true,
            ).also { it.gravity = Gravity.CENTER },
            R.dimen.nx_space_1,
        )

        col.addFull(Nx.card(this).also { c ->
            c.addView(Rows.keyValue(
                this,
                getString(R.string.chk_total),
                "${Fmt.amount(d.amount, if (d.currency.key == "SOL") 4 else if (d.currency.key == "SKR") 0 else 2)} ${d.currency.key}",
                true,
            ))
            // the explorer link appears only when there is a signature and the draft is not a
            // demo.
            d.txSignature?.takeIf { !d.demo }?.let { sig ->
                val explorer = Nx.button(this, ButtonKind.TEXT, getString(R.string.ord_transaction)) {
                    openUrl(PayConfig.EXPLORER_TX + sig)
                }
                    .icon(R.drawable.ic_nx_external)
                explorer.contentDescription = getString(R.string.cd_open_explorer)
                c.addFull(explorer, R.dimen.nx_space_1)
            }
        }, R.dimen.nx_section_gap)

        // turning it on also asks for the notification permission
        notifySwitch = MaterialSwitch(this).apply {
            trackTintList = Tok.csl(this@PaidActivity, R.color.nx_switch_track)
            thumbTintList = Tok.csl(this@PaidActivity, R.color.nx_switch_thumb)
            isChecked = NxPrefs.notifyAudit(this@PaidActivity)
            contentDescription = getString(R.string.chk_paid_notify)
            // each change is saved at once; if permission is then denied, onNotificationPermission
            // unchecks the switch, which calls this listener again with false and saves that.
            setOnCheckedChangeListener { _, on ->
                NxPrefs.setNotifyAudit(this@PaidActivity, on)
                if (on) requestNotifications()
            }
        }
        col.addFull(Nx.card(this).also { c ->
            c.addView(Nx.row(this).also { r ->
                r.minimumHeight = Tok.px(this, R.dimen.nx_touch_min)
                r.addView(Nx.text(this, TextLevel.BODY, getString(R.string.chk_paid_notify)), Nx.weight())
                r.addView(notifySwitch)
            })
        }, R.dimen.nx_card_gap)

        // upload status renders into this block
        uploadBox = Nx.col(this); col.addFull(uploadBox, R.dimen.nx_card_gap)

        val actions = Nx.col(this)
        actions.addFull(
            Nx.button(this, ButtonKind.PRIMARY, getString(R.string.chk_view_order)) { viewOrder() }
        )
        actions.addFull(
            Nx.button(this, ButtonKind.TEXT, getString(R.string.chk_later)) { goHome() },
            R.dimen.nx_space_1,
        )
        setScreen(null, col, actions)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // back runs goHome, which starts home and finishes, instead of the default behaviour.
            override fun handleOnBackPressed() = goHome()
        })

        // start the upload if nothing has kicked it off yet
        if (d.state == OrderDraftStore.State.CREDITED &&
            !UploadRunner.isRunning(draftId) && UploadRunner.state.value[draftId] == null
        ) {
            UploadRunner.start(this, draftId)
        }
        // renders the current value straight away so the block is filled before the collector
        // first runs.
        renderUpload(UploadRunner.state.value[draftId])
        // repeats while the screen is at least started
        lifecycleScope.launch {
            // the collection stops when the screen drops below STARTED and starts again when it
            // returns.
            repeatOnLifecycle(Lifecycle.State.STARTED, PaidActivityCollectUploadState(this@PaidActivity))
        }
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        out.putBoolean(K_ARC, arcPlayed)
    }

    override fun onNotificationPermission(granted: Boolean) {
        if (!granted) notifySwitch?.isChecked = false
    }

    /**
     * a SUBMITTED draft shows the sent banner whatever u says. A null u renders like a run in
     * progress but without the loading indicator.
     */
    internal fun renderUpload(u: UploadRunner.Up?) {
        uploadBox.removeAllViews()
        val d = OrderDraftStore.get(this, draftId) ?: return
        if (d.state == OrderDraftStore.State.SUBMITTED) {
            uploadBox.addView(NxStates.banner(this, CardKind.GOOD, getString(R.string.sub_sent)))
            loading(false); return
        }
        when {
            u is UploadRunner.Up.Running || u == null -> {
                // the loading indicator is on only when a run is actually reported.
                loading(u != null)
                val body = if (d.repo != null) R.string.core_repo_paid_body else R.string.chk_paid_body
                uploadBox.addView(
                    Nx.text(this, TextLevel.SECONDARY,
                        getString(body, d.id.removePrefix("local-").take(8)),
                        R.color.nx_subtext),
                )
                // the byte progress bar appears only for uploads without a repo.
                if (u is UploadRunner.Up.Running && d.repo == null) {
                    uploadBox.addFull(
                        NxStates.uploadProgress(this, u.sent, u.total),
                        R.dimen.nx_space_2,
                    )
                }
            }
            u is UploadRunner.Up.Done -> {
                loading(false)
                uploadBox.addView(NxStates.banner(this, CardKind.GOOD, getString(R.string.sub_sent)))
            }
            u is UploadRunner.Up.Failed -> {
                loading(false)
                val e = u.error
                // a not-available error shows its own state with no retry.
                if (e?.isNotAvailable == true) {
                    uploadBox.addView(NxStates.notAvailable(this, getString(R.string.core_upload_not_available)))
                } else {
                    // the message comes from the error when there is one, else from a repo or
                    // plain fallback string; retry calls UploadRunner.start for the same draft.
                    uploadBox.addView(NxStates.error(
                        this,
                        e?.let { NxMessages.of(this, it) }
                            ?: getString(if (d.repo != null) R.string.core_repo_resend_body else R.string.sub_failed),
                    ) { UploadRunner.start(this, draftId) })
                    // an unverified repo gets a way to the token screen
                    if (d.repo != null &&
                        RepoError.of(e?.code) == RepoError.NOT_VERIFIED
                    ) {
                        uploadBox.addFull(
                            Nx.button(this, ButtonKind.TEXT, getString(R.string.core_repo_show_token)) {
                                startActivity(Nav.upload(this, draftId))
                            },
                            R.dimen.nx_space_2,
                        )
                    }
                }
            }
        }
    }

    /**
     * home is started before the order screen, so back from the order lands on home. The order is
     * opened by audit id when there is one, otherwise by draftId.
     */
    private fun viewOrder() {
        val d = OrderDraftStore.get(this, draftId)
        startActivity(Nav.home(this))
        startActivity(Nav.order(this, d?.auditId ?: draftId))
        finish()
    }

    private fun goHome() { startActivity(Nav.home(this)); finish() }

    /**
     * key under which arcPlayed is saved in the instance state.
     */
    private companion object { const val K_ARC = "arc" }
}
