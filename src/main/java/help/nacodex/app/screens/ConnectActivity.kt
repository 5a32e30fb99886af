package help.nacodex.app.screens

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope

import help.nacodex.app.R
import help.nacodex.app.auth.Wallets
import help.nacodex.app.ui.ButtonKind
import help.nacodex.app.ui.CardKind
import help.nacodex.app.ui.Nx
import help.nacodex.app.ui.NxActivity
import help.nacodex.app.ui.NxButton
import help.nacodex.app.ui.NxClipFrame
import help.nacodex.app.ui.TextLevel
import help.nacodex.app.ui.Tok
import help.nacodex.app.ui.addFull
import help.nacodex.app.ui.parcelableExtra

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** ConnectActivity — pick your wallet, sign in. Logo, welcome text, a grid of the installed
 *  wallets to choose from, and one Connect button that names the chosen wallet. */
class ConnectActivity : NxActivity() {

    override val needsSession = false

    /** Status slot, cleared for each sign attempt. */
    internal lateinit var statusSlot: LinearLayout
    /** The picked wallet's package — highlights its cell and drives the button. */
    private var selected: String? = null
    private val cells = HashMap<String, View>()
    private val names = HashMap<String, String>()
    /** Each wallet's icon, pre-sized and cached so the button can show it. */
    private val buttonIcons = HashMap<String, Drawable>()
    private var signJob: Job? = null
    private lateinit var connect: NxButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val col = column().apply { gravity = Gravity.CENTER }

        // Logo centred at the top.
        col.addFull(ImageView(this).apply {
            setImageResource(R.drawable.nx_logo_large)
            contentDescription = getString(R.string.cd_logo)
            layoutParams = LinearLayout.LayoutParams(
                Tok.px(this@ConnectActivity, R.dimen.nx_logo_connect),
                Tok.px(this@ConnectActivity, R.dimen.nx_logo_connect))
        }, R.dimen.nx_section_gap)
        (col.getChildAt(0).layoutParams as LinearLayout.LayoutParams).apply {
            width = Tok.px(this@ConnectActivity, R.dimen.nx_logo_connect)
            height = Tok.px(this@ConnectActivity, R.dimen.nx_logo_connect)
            gravity = Gravity.CENTER_HORIZONTAL
        }
        // Title, then the sign-in hint.
        col.addFull(Nx.text(this, TextLevel.TITLE, getString(R.string.onb_connect)).apply {
            gravity = Gravity.CENTER }, R.dimen.nx_section_gap)
        col.addFull(Nx.text(this, TextLevel.SECONDARY, getString(R.string.onb_sign_hint), R.color.nx_subtext).apply {
            gravity = Gravity.CENTER }, R.dimen.nx_space_3)

        // Wallet grid, then the pick prompt.
        col.addFull(walletIcons(), R.dimen.nx_space_8)
        col.addFull(Nx.text(this, TextLevel.SECONDARY, getString(R.string.core_connect_pick), R.color.nx_dim).apply {
            gravity = Gravity.CENTER }, R.dimen.nx_section_gap)

        statusSlot = Nx.col(this)
        col.addFull(statusSlot, R.dimen.nx_space_4)

        col.addFull(Nx.button(this, ButtonKind.TEXT, getString(R.string.core_why_wallet)) { whyWallet() }.apply {
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.nx_text_secondary)) }, R.dimen.nx_space_2)

        // Motto above the button it leads into.
        col.addFull(Nx.text(this, TextLevel.SECONDARY, getString(R.string.brand_motto), R.color.nx_dim).apply {
            gravity = Gravity.CENTER }, R.dimen.nx_section_gap)
        // The button names the chosen wallet and shows its icon (see applyConnectLook).
        connect = Nx.button(this, ButtonKind.PRIMARY, connectLabel()) {
            // Remember the wallet the button names before signing in.
            selected?.let { Wallets.setChosenPackage(this, it) }
            signIn()
        }
        applyConnectLook()
        connect.corner(R.dimen.nx_corner_connect)
        val hPad = Tok.px(this, R.dimen.nx_space_8); connect.setPadding(hPad, connect.paddingTop, hPad, connect.paddingBottom)
        // A floor that only stretches short labels; text + icon can still grow it wider.
        connect.minWidth = Tok.px(this, R.dimen.nx_connect_min_width)
        // Centred horizontally at its own width.
        val center = FrameLayout(this)
        center.addView(connect, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL))

        setScreen(null, col, center)
    }

    /** Every wallet from Wallets.ordered that resolves to an installed app, as a 4-wide grid of
     *  icon-and-name cells. */
    private fun walletIcons(): View {
        val pm = packageManager
        val entries = Wallets.ordered(this).mapNotNull { pkg ->
            try {
                val info = pm.getApplicationInfo(pkg, 0)
                Triple(pm.getApplicationIcon(info), pm.getApplicationLabel(info).toString(), pkg)
            } catch (_: Exception) { null }
        }
        val col = Nx.col(this).apply { gravity = Gravity.CENTER_HORIZONTAL }
        // Each cell is a fixed width (never grows with the name), so every row aligns under the last.
        val cellW = Tok.dp(this, 76)
        val iconSize = Tok.dp(this, 48)
        entries.chunked(4).forEach { rowEntries ->
            val row = Nx.row(this, Gravity.CENTER)
            rowEntries.forEach { (icon, label, pkg) ->
                val cell = Nx.col(this).apply {
                    gravity = Gravity.CENTER_HORIZONTAL; isClickable = true; isFocusable = true
                    minimumHeight = Tok.dp(this@ConnectActivity, 48)  // 48dp touch target
                    contentDescription = getString(R.string.core_select_wallet, label)
                    setOnClickListener { stopWaiting(); select(pkg) }
                }
                cells[pkg] = cell; names[pkg] = label
                // The installed package's own logo inside the squircle frame.
                cell.addView(NxClipFrame(this).apply {
                    setSquircle(true)
                    addView(ImageView(this@ConnectActivity).apply {
                        setImageDrawable(icon)
                        contentDescription = label
                    })
                }, LinearLayout.LayoutParams(iconSize, iconSize))
                cell.addView(Nx.text(this, TextLevel.SECONDARY, label, R.color.nx_subtext).apply {
                    gravity = Gravity.CENTER_HORIZONTAL; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                }, LinearLayout.LayoutParams(cellW, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = Tok.dp(this@ConnectActivity, 4) })
                row.addView(cell, LinearLayout.LayoutParams(cellW, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            col.addView(row, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = Tok.dp(this@ConnectActivity, 8) })
        }
        renderSelection()
        return col
    }

    /** Pick a wallet: highlight its cell and drive the Connect button. */
    private fun select(pkg: String) {
        selected = pkg; Wallets.setChosenPackage(this, pkg)
        renderSelection()
        if (::connect.isInitialized) applyConnectLook()
    }

    /** Mark the chosen wallet's cell and default to one if nothing's picked yet. */
    private fun renderSelection() {
        if (selected == null || selected !in cells)
            selected = Wallets.defaultPackage(this)?.takeIf { it in cells } ?: cells.keys.firstOrNull()
        cells.forEach { (pkg, v) ->
            v.isSelected = pkg == selected
            ViewCompat.setStateDescription(v, if (pkg == selected) getString(R.string.core_selected) else null)
        }
    }

    /** "Connect with <wallet>" — names the chosen wallet. */
    private fun connectLabel(): String {
        val sel = selected
        val wallet = if (sel != null) names[sel] else null
        return wallet?.let { getString(R.string.core_connect_with, it) }
            ?: getString(R.string.onb_connect)
    }

    /** Sets the Connect button's label, followed by the chosen wallet's icon when there is one. */
    internal fun applyConnectLook(label: String = connectLabel()) {
        val pkg = selected?.takeIf { it in names }
        // Two spaces after the label, then one more space that the icon span replaces.
        val icon = pkg?.let { buttonIcon(it) }
        connect.text = if (icon == null) label else SpannableStringBuilder(label).apply {
            append("  "); val at = length; append(" ")
            setSpan(CenteredIconSpan(icon), at, at + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /** The chosen wallet's icon — the same package drawable the grid shows, resolved once and
     *  sized to nx_icon_md. */
    private fun buttonIcon(pkg: String): Drawable? = buttonIcons[pkg] ?: try {
        val size = Tok.px(this, R.dimen.nx_icon_md)
        packageManager.getApplicationIcon(pkg).mutate().apply { setBounds(0, 0, size, size) }
            .also { buttonIcons[pkg] = it }
    } catch (_: Exception) { null }

    /** Cancels a running sign-in wait. */
    private fun stopWaiting() {
        signJob?.takeIf { it.isActive }?.let { it.cancel(); loading(false) }
    }

    /** Explains why a wallet is needed. */
    private fun whyWallet() {
        AlertDialog.Builder(this)
            .setTitle(R.string.core_why_wallet)
            .setMessage(R.string.core_why_wallet_body)
            .setPositiveButton(R.string.action_done, null)
            .show()
    }

    private fun signIn() {
        val previous = signJob
        // The button shows the connecting label while the sign-in runs.
        applyConnectLook(getString(R.string.onb_connecting))
        statusSlot.removeAllViews()
        loading(true)
        signJob = lifecycleScope.launch {
            // The new attempt waits out the previous one first.
            connectSignIn(previous, this@ConnectActivity)
        }
    }

    internal fun showNoWallet() {
        statusSlot.removeAllViews()
        statusSlot.addView(Nx.card(this, CardKind.BLOCKED).apply {
            addView(Nx.text(this@ConnectActivity, TextLevel.BODY,
                getString(R.string.onb_no_wallet)))
            addFull(Nx.button(this@ConnectActivity, ButtonKind.SECONDARY,
                getString(R.string.core_open_play_store)) {
                openUrl("https://play.google.com/store/search?q=solana%20wallet&c=apps")
            }, R.dimen.nx_space_3)
        })
    }

    internal fun proceed() {
        val next = intent.parcelableExtra(Nav.EXTRA_NEXT, Intent::class.java)
        val dest = next ?: Nav.home(this)
        if (dest.component?.className == HomeActivity::class.java.name) startActivity(dest)
        else startActivities(arrayOf(Nav.home(this), dest))
        finish()
    }
}
