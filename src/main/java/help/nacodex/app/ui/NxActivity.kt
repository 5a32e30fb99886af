package help.nacodex.app.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.snackbar.Snackbar
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import help.nacodex.app.R
import help.nacodex.app.auth.NxAuth
import help.nacodex.app.auth.NxSession
import help.nacodex.app.auth.SessionStore
import help.nacodex.app.auth.Wallets
import help.nacodex.app.net.ApiError
import help.nacodex.app.net.Gateways
import help.nacodex.app.net.ServiceGateway
import kotlinx.coroutines.launch

/**
 * Base screen: optional app bar, progress hairline, strip slot, a body that
 * scrolls by default and an optional bottom bar, built from plain platform Views.
 */
abstract class NxActivity : AppCompatActivity() {

    protected lateinit var rootView: LinearLayout
    protected lateinit var hairline: LinearProgressIndicator
    protected lateinit var stripSlot: FrameLayout
    lateinit var sender: ActivityResultSender
        private set

    /** Gateway for the current configuration, resolved on each access. */
    val gateway: ServiceGateway get() = Gateways.current(this)
    internal val auth by lazy { NxAuth(this) }
    private var sessionSheet: BottomSheetDialog? = null
    private var resumed = false

    // Whether this screen requires a session; without one the session sheet
    // is shown on resume.
    protected open val needsSession: Boolean = true

    // When the session ends while this activity is resumed, offer the
    // session sheet. Posted to the UI thread since the store may call from
    // elsewhere.
    private val sessionListener: (NxSession?) -> Unit = { session ->
        runOnUiThread {
            if (session == null && resumed && needsSession)
                showSessionSheet()
        }
    }

    protected open val goldJourney: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (goldJourney) theme.applyStyle(R.style.ThemeOverlay_NacodexHelp_Gold, true)
        sender = ActivityResultSender(this)
        SessionStore.addListener(sessionListener)
    }

    /**
     * Wallet intents are sent by scheme; pin the default wallet package
     * unless the intent already names a package or component. A null
     * default falls through to normal resolution.
     */
    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        if (intent.scheme == "solana-wallet" &&
            intent.`package` == null && intent.component == null) {
            Wallets.defaultPackage(this)?.let { intent.`package` = it }
        }
        super.startActivityForResult(intent, requestCode, options)
    }

    override fun onDestroy() {
        SessionStore.removeListener(sessionListener)
        sessionSheet?.dismiss()
        sessionSheet = null
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        if (needsSession && SessionStore.current(this) == null) showSessionSheet()
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    fun setScreen(
        appBar: View?, body: View, bottom: View? = null, scroll: Boolean = true,
    ) {
        rootView = Nx.col(this).apply {
            setBackgroundColor(Tok.c(this@NxActivity, R.color.nx_bg))
        }
        appBar?.let { rootView.addView(it, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)) }
        hairline = Nx.hairline(this).apply { visibility = View.GONE }
        rootView.addView(hairline)
        // Slot for a per-screen strip between the bars and the body.
        stripSlot = FrameLayout(this)
        rootView.addView(stripSlot, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        val content: View = if (scroll) {
            ScrollView(this).apply {
                isFillViewport = true
                addView(body, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            }
        } else body
        rootView.addView(content, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        if (bottom != null) rootView.addView(bottomBar(bottom))
        setContentView(rootView)
    }

    fun column(): LinearLayout = Nx.col(this).apply {
        val g = Tok.px(this@NxActivity, R.dimen.nx_gutter)
        setPadding(g, Tok.px(this@NxActivity, R.dimen.nx_space_2), g,
            Tok.px(this@NxActivity, R.dimen.nx_section_gap))
    }

    // Hairline over an inset surface strip holding the bottom content.
    private fun bottomBar(content: View): View = Nx.col(this).apply {
        setBackgroundColor(Tok.c(this@NxActivity, R.color.nx_surface))
        addView(View(this@NxActivity).apply {
            setBackgroundColor(Tok.c(this@NxActivity, R.color.nx_border))
        }, LinearLayout.LayoutParams(MATCH_PARENT, Tok.px(this@NxActivity, R.dimen.nx_hairline)))
        val g = Tok.px(this@NxActivity, R.dimen.nx_gutter)
        val pad = Tok.px(this@NxActivity, R.dimen.nx_space_3)
        addView(android.widget.FrameLayout(this@NxActivity).apply {
            setPadding(g, pad, g, pad)
            addView(content, android.widget.FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        })
    }

    fun loading(on: Boolean) {
        // Guarded: may be called before setScreen creates the hairline.
        if (::hairline.isInitialized) {
            hairline.visibility = if (on) View.VISIBLE else View.GONE
        }
    }

    // Replaces the strip slot's content; null leaves it empty.
    fun setStrip(view: View?) {
        if (!::stripSlot.isInitialized) return
        stripSlot.removeAllViews()
        if (view != null) stripSlot.addView(view)
    }

    // Pushed-route bar: back arrow, title marked as an accessibility
    // heading, then the trailing actions.
    fun pushedBar(title: CharSequence, mono: Boolean = false,
                  vararg trailing: View): View {
        val row = Nx.row(this).apply {
            setBackgroundColor(Tok.c(this@NxActivity, R.color.nx_surface))
            minimumHeight = Tok.px(this@NxActivity, R.dimen.nx_app_bar_height)
            val pad = Tok.px(this@NxActivity, R.dimen.nx_space_1)
            setPadding(pad, pad, Tok.px(this@NxActivity, R.dimen.nx_space_2), pad)
        }
        row.addView(Nx.iconButton(this, R.drawable.ic_nx_back, getString(R.string.cd_back)) {
            onBackPressedDispatcher.onBackPressed()
        })
        row.addView(
            Nx.text(this, TextLevel.TITLE, title, mono = mono).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setPadding(Tok.px(this@NxActivity, R.dimen.nx_space_2), 0, 0, 0)
                ViewCompat.setAccessibilityHeading(this, true)
            }, Nx.weight(),
        )
        trailing.forEach { row.addView(it) }
        return row
    }

    // Root header: logo, brand label and notification bell with an unread
    // badge. Returns the bar and a setter for the badge count.
    fun rootBar(onBell: () -> Unit): Pair<View, (Int) -> Unit> {
        val row = Nx.row(this).apply {
            setBackgroundColor(Tok.c(this@NxActivity, R.color.nx_surface))
            minimumHeight = Tok.px(this@NxActivity, R.dimen.nx_app_bar_height)
            setPadding(
                Tok.px(this@NxActivity, R.dimen.nx_gutter),
                Tok.px(this@NxActivity, R.dimen.nx_space_1),
                Tok.px(this@NxActivity, R.dimen.nx_space_2),
                Tok.px(this@NxActivity, R.dimen.nx_space_1),
            )
        }
        row.addView(ImageView(this).apply {
            setImageResource(R.drawable.nx_logo_appbar)
            contentDescription = getString(R.string.cd_logo)
        }, LinearLayout.LayoutParams(
            Tok.px(this, R.dimen.nx_logo_appbar),
            Tok.px(this, R.dimen.nx_logo_appbar),
        ))
        row.addView(
            Nx.text(this, TextLevel.MICRO, getString(R.string.core_brand_help), R.color.nx_dim)
                .apply { letterSpacing = 0.2f; setPadding(Tok.px(this@NxActivity, R.dimen.nx_space_2), 0, 0, 0) },
            Nx.weight(),
        )
        val bell = android.widget.FrameLayout(this)
        val bellButton = Nx.iconButton(this, R.drawable.ic_nx_bell,
            getString(R.string.cd_notifications), onClick = NxRootBarBellAction(onBell))
        bell.addView(bellButton,
            android.widget.FrameLayout.LayoutParams(
                Tok.px(this, R.dimen.nx_icon_button),
                Tok.px(this, R.dimen.nx_icon_button)))
        // Unread badge in the bell's top end corner, hidden until a count arrives.
        val badge = Nx.text(this, TextLevel.MICRO, "", R.color.nx_on_badge).apply {
            letterSpacing = 0f
            gravity = Gravity.CENTER
            minWidth = Tok.dp(this@NxActivity, 18)
            minHeight = Tok.dp(this@NxActivity, 18)
            val ph = Tok.dp(this@NxActivity, 4)
            setPadding(ph, 0, ph, 0)
            background = NxFrameDrawable(
                ColorStateList.valueOf(Tok.c(this@NxActivity, R.color.nx_badge)),
                capsule = true)
            visibility = View.GONE
            // Decorative: the bell button carries the accessible label.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        bell.addView(badge, android.widget.FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END))
        row.addView(bell)
        val setCount: (Int) -> Unit = NxRootBarSetCount(badge, bellButton, this)
        return row to setCount
    }

    /** Bottom sheet offering to reconnect the wallet once the session is gone. */
    fun showSessionSheet() {
        // Skip when a sheet is already showing or the activity is finishing.
        val existing = sessionSheet
        if (existing != null && existing.isShowing || isFinishing) return
        val dialog = BottomSheetDialog(this)
        val g = Tok.px(this, R.dimen.nx_gutter)
        val body = Nx.col(this).apply {
            setPadding(g, Tok.px(this@NxActivity, R.dimen.nx_section_gap),
                g, Tok.px(this@NxActivity, R.dimen.nx_section_gap))
            background = NxFrameDrawable(
                ColorStateList.valueOf(Tok.c(this@NxActivity, R.color.nx_surface)),
                cornerPx = Tok.pxf(this@NxActivity, R.dimen.nx_corner_sheet))
        }
        val last = SessionStore.lastWallet(this, devMode = false)
        body.addView(Nx.text(this, TextLevel.HEADING, getString(R.string.state_session_expired)))
        if (!last.isBlank()) {
            body.addFull(Nx.text(this, TextLevel.META, shortAddress(last), R.color.nx_dim, mono = true),
                R.dimen.nx_space_2)
        }
        val err = Nx.text(this, TextLevel.SECONDARY, "", R.color.nx_bad).apply { visibility = View.GONE }
        val connect = Nx.button(this, ButtonKind.PRIMARY, getString(R.string.onb_connect))
        connect.setOnClickListener {
            connect.isEnabled = false
            connect.text = getString(R.string.onb_connecting)
            lifecycleScope.launch { awaitSessionSignIn(dialog, err, this@NxActivity, connect) }
        }
        body.addFull(connect, R.dimen.nx_space_4)
        body.addFull(err, R.dimen.nx_space_2)
        dialog.setContentView(body)
        dialog.setOnDismissListener { sessionSheet = null }
        sessionSheet = dialog
        dialog.show()
    }

    /** Called after the session sheet reconnects; subclasses may react. */
    internal open fun onSessionRestored() {}

    fun snack(message: CharSequence) {
        val anchor = if (::rootView.isInitialized) rootView else window.decorView
        val bar = Snackbar.make(anchor, message, Snackbar.LENGTH_LONG)
        // Re-skin the snackbar to the shell's card surface with a border.
        val view = bar.view
        view.background = NxFrameDrawable(
            ColorStateList.valueOf(Tok.c(this, R.color.nx_card2)),
            stroke = ColorStateList.valueOf(Tok.c(this, R.color.nx_border)),
            strokePx = Tok.pxf(this, R.dimen.nx_stroke),
            cornerPx = Tok.pxf(this, R.dimen.nx_corner_card),
        )
        view.backgroundTintList = null
        // Inset the bar by the gutter.
        val lp = view.layoutParams
        if (lp is android.view.ViewGroup.MarginLayoutParams) {
            val g = Tok.px(this, R.dimen.nx_gutter)
            lp.setMargins(g, lp.topMargin, g, g)
            view.layoutParams = lp
        }
        view.findViewById<TextView?>(com.google.android.material.R.id.snackbar_text)?.apply {
            setTextColor(Tok.c(this@NxActivity, R.color.nx_text))
            maxLines = 4
        }
        bar.show()
    }

    // Shows the localized message for a backend error.
    fun snackError(e: ApiError) = snack(NxMessages.of(this, e))

    fun notAvailable() = snack(getString(R.string.core_err_not_available))

    fun openUrl(url: String) {
        try {
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
            )
        } catch (_: ActivityNotFoundException) { snack(getString(R.string.core_err_no_browser)) }
    }

    // Starts the intent; when no app can handle it, shows a note instead.
    fun startSafely(intent: Intent) {
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) { snack(getString(R.string.core_err_no_app)) }
    }

    /** Caller hands over fully-built markdown text; clipboard write only. */
    fun copyReportText(markdown: String) {
        try {
            val clipboard = getSystemService(ClipboardManager::class.java) ?: return
            clipboard.setPrimaryClip(
                ClipData.newPlainText(getString(R.string.core_copy_report), markdown)
            )
            snack(getString(R.string.core_report_copied))
        } catch (_: Exception) {
            snack(getString(R.string.core_err_generic))
        }
    }

    /** Copies the value. The confirmation snack is only shown below API 33,
     *  where the system does not show its own. */
    fun copyText(label: String, value: String) {
        val clipboard = getSystemService(ClipboardManager::class.java) ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText(label, value))
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) snack(getString(R.string.core_copied))
    }

    // Below API 33 the permission is granted at install time, so report it
    // as granted.
    fun requestNotifications() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) { onNotificationPermission(true); return }
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED) { onNotificationPermission(true); return }
        notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    protected open fun onNotificationPermission(granted: Boolean) = Unit

    private val notifPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            onNotificationPermission(it)
        }

    companion object {
        // Keeps the first and last four characters of addresses longer than 12.
        fun shortAddress(a: String): String =
            if (a.length > 12) "${a.take(4)}…${a.takeLast(4)}" else a
    }
}
