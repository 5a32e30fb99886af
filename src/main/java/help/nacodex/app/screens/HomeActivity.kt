package help.nacodex.app.screens

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import help.nacodex.app.R
import help.nacodex.app.data.InboxStore
import help.nacodex.app.notify.NxNotify
import help.nacodex.app.ui.Fmt
import help.nacodex.app.ui.NxActivity
import help.nacodex.app.ui.NxBottomNav
import help.nacodex.app.update.NxUpdate

import kotlinx.coroutines.launch

/**
 * Main screen: bottom navigation with four tabs. Each tab is created on first use and kept
 * while switching between them.
 */
class HomeActivity : NxActivity() {

    private lateinit var container: FrameLayout
    private lateinit var nav: NxBottomNav
    private val tabs = arrayOfNulls<Tab>(4)
    private var current = 0

    abstract class Tab(val host: HomeActivity, val ctx: Context) {
        abstract val view: View
        abstract fun refresh()
        /** Called on each progress tick while the activity is started. */
        open fun onTick() {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inbox bell in the top bar opens the notifications screen.
        val (header, bell) = rootBar { startActivity(Nav.notifications(this)) }
        setBellCount = bell

        container = FrameLayout(this)
        nav = NxBottomNav(this, listOf(
            R.drawable.ic_nx_home to R.string.nav_home,
            R.drawable.ic_nx_orders to R.string.nav_orders,
            R.drawable.ic_nx_contribute to R.string.nav_contribute,
            R.drawable.ic_nx_profile to R.string.nav_profile
        )) { show(it) }

        setScreen(header, container, null, false)
        // Bottom nav below the screen area.
        val root: LinearLayout = rootView
        root.addView(nav, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))

        val start = if (savedInstanceState != null) savedInstanceState.getInt(K_TAB, -1)
                    else intent.getIntExtra(Nav.EXTRA_TAB, Nav.TAB_HOME)
        current = if (start >= 0) start else intent.getIntExtra(Nav.EXTRA_TAB, Nav.TAB_HOME)
        nav.select(current, false)
        show(current)

        // Bell updates whenever the inbox store reports a change.
        InboxStore.addListener(inboxListener)
        // Progress ticks update the current tab and the bell while the activity is started.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                NxNotify.ticks.collect { tabs[current]?.onTick(); updateBell() }
            }
        }
    }

    override fun onDestroy() {
        InboxStore.removeListener(inboxListener)
        super.onDestroy()
    }

    private var setBellCount: ((Int) -> Unit)? = null
    private val inboxListener: () -> Unit = { runOnUiThread { updateBell() } }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.hasExtra(Nav.EXTRA_TAB)) select(intent.getIntExtra(Nav.EXTRA_TAB, Nav.TAB_HOME))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(K_TAB, current)
    }

    override fun onResume() {
        super.onResume()
        updateBell()
        tabs[current]?.refresh()
        // On resume: run the notification check, refresh the bell, then check for an update.
        lifecycleScope.launch {
            NxNotify.runCheck(this@HomeActivity, "resume")
            updateBell()
            offerUpdate(NxUpdate.check(this@HomeActivity))
        }
    }

    private var updateOffer: androidx.appcompat.app.AlertDialog? = null

    /** Offers a newer release in a dialog if the popup may be shown for it; "Update" switches to
     *  the profile tab and starts the update there. */
    private fun offerUpdate(r: NxUpdate.Release?) {
        if (isFinishing || isDestroyed) return
        if (updateOffer?.isShowing == true) return
        val newer = NxUpdate.newer(r) ?: return
        if (!NxUpdate.claimPopup(this, newer)) return
        updateOffer = androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(getString(R.string.upd_ntf_title, newer.name))
            .setMessage(getString(R.string.upd_popup_body, "1.0.19", Fmt.size(newer.size)))
            .setPositiveButton(R.string.upd_popup_update) { _, _ ->
                select(Nav.TAB_PROFILE)
                (tabs[Nav.TAB_PROFILE] as? ProfileTab)?.startUpdate(newer)
            }
            .setNegativeButton(R.string.upd_popup_later, null)
            .show()
    }

    override fun onSessionRestored() {
        // Drop cached data and refresh every created tab.
        Repo.clearCache()
        for (t in tabs) t?.refresh()
    }

    /** Shows the inbox's unread count on the bell. */
    internal fun updateBell() {
        setBellCount?.invoke(InboxStore.unreadCount(this))
    }
    fun select(index: Int) {
        nav.select(index, false)
        show(index)
    }

    private fun show(index: Int) {
        current = index
        val tab = tabs[index] ?: create(index).also { tabs[index] = it }
        container.removeAllViews()
        container.addView(tab.view, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        tab.refresh()
    }

    private fun create(index: Int): Tab = when (index) {
        Nav.TAB_ORDERS -> OrdersTab(this, this)
        // The contribute tab uses the gold theme overlay.
        Nav.TAB_CONTRIBUTE -> ContributeTab(this, ContextThemeWrapper(
            this, R.style.ThemeOverlay_NacodexHelp_Gold))
        Nav.TAB_PROFILE -> ProfileTab(this, this)
        else -> HomeTab(this, this)
    }

    private companion object {
        const val K_TAB = "tab"
    }
}
