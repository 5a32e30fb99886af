/*
 * Renders the inbox and keeps it current from two sources. The first is a listener registered in
 * onCreate and removed in onDestroy, which re-renders on the UI thread whenever InboxStore calls
 * it. The second is onResume, which shows a loading state, runs the check in lifecycleScope and
 * then renders again. A tap chooses its destination from the item's kind and target id, and the
 * order of those checks matters.
 */
package help.nacodex.app.screens

import android.os.Bundle
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import help.nacodex.app.R
import help.nacodex.app.data.InboxStore
import help.nacodex.app.data.NotificationItem
import help.nacodex.app.data.NotificationKind
import help.nacodex.app.notify.NxNotify
import help.nacodex.app.ui.ButtonKind
import help.nacodex.app.ui.Fmt
import help.nacodex.app.ui.Nx
import help.nacodex.app.ui.NxActivity
import help.nacodex.app.ui.NxStates
import help.nacodex.app.ui.addFull
import kotlinx.coroutines.launch

/**
 * The in-app notification centre: a feed grouped by day, with mark-all-read
 * in the bar. Tapping a row marks it read and routes to whatever it
 * references. State comes from [InboxStore]; a `runCheck` runs on each resume.
 */
class NotificationsActivity : NxActivity() {

    /**
     * Assigned in onCreate before the first render, so render cannot run before onCreate.
     */
    private lateinit var list: LinearLayout
    /**
     * Kept as a field so that removeListener gets the same lambda instance addListener registered.
     * runOnUiThread moves the re-render to the main thread whichever thread the store calls from.
     */
    private val listener = { runOnUiThread { render() } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val action = Nx.button(
            this, ButtonKind.TEXT, getString(R.string.ntf_mark_read)) {
            // Nothing is rendered here; the list refreshes only if the store calls the registered
            // listener.
            InboxStore.markAllRead(this)
        }
        list = column()
        setScreen(pushedBar(getString(R.string.ntf_title), false, action), list)
        InboxStore.addListener(listener)
        // Shows the stored items right away, before onResume's check finishes.
        render()
    }

    override fun onDestroy() {
        // Unregistering before super.onDestroy keeps the store from calling back into a destroyed
        // activity.
        InboxStore.removeListener(listener)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        loading(true)
        // lifecycleScope cancels this coroutine when the activity is destroyed, which skips
        // loading(false) and render.
        lifecycleScope.launch {
            NxNotify.runCheck(this@NotificationsActivity, "inbox")
            loading(false)
            render()
        }
    }

    private fun render() {
        // Rebuilds from scratch on every call, since create, resume and the listener all call
        // render.
        list.removeAllViews()
        val items = InboxStore.all(this)
        if (items.isEmpty()) {
            list.addFull(NxStates.empty(this, R.drawable.ic_nx_bell,
                getString(R.string.ntf_empty_title), getString(R.string.ntf_empty_body)))
            return
        }
        // The value -1 means no header has been drawn yet. A header is added whenever the day
        // differs from the previous header's day. For example, items from Monday, Monday and then
        // Tuesday give two headers: the first with small top spacing and the second with
        // section-gap spacing.
        var lastDate = -1L
        for (n in items) {
            if (lastDate < 0L || !Fmt.sameDay(lastDate, n.atMs)) {
                list.addFull(Nx.label(this, Fmt.dayGroup(this, n.atMs)),
                    if (lastDate < 0L) R.dimen.nx_space_2 else R.dimen.nx_section_gap)
                lastDate = n.atMs
            }
            list.addFull(Rows.notification(this, n) { open(n) }, R.dimen.nx_space_1)
        }
    }

    private fun open(n: NotificationItem) {
        // The item is marked read before routing, even when no screen opens.
        InboxStore.markRead(this, n.id)
        when {
            // Reward and app-update notices open the Profile tab.
            n.kind == NotificationKind.REWARD ||
                n.kind == NotificationKind.APP_UPDATE ->
                startActivity(Nav.home(this, Nav.TAB_PROFILE))
            // This check comes after the reward and app-update case, so those still open Profile
            // with an empty id; any other kind with an empty id opens nothing.
            n.targetId.isEmpty() -> Unit
            // opensAdminContribution is checked before isAdmin, so a kind with both flags opens
            // the admin contribution screen.
            n.kind.opensAdminContribution ->
                startActivity(Nav.adminContribution(this, n.targetId))
            n.kind.isAdmin -> startActivity(Nav.adminOrder(this, n.targetId))
            n.kind.isContribution ->
                startActivity(Nav.contribution(this, n.targetId))
            // Only a delivered audit with a non-draft id opens the result screen. A local- draft
            // id, or any kind not matched above, falls through to order detail.
            n.kind == NotificationKind.AUDIT_DELIVERED && !Nav.isDraftId(n.targetId) ->
                startActivity(Nav.result(this, n.targetId))
            else -> startActivity(Nav.order(this, n.targetId))
        }
    }
}
