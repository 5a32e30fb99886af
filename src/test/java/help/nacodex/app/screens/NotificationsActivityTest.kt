/*
 * Fills the local inbox with two unread items, taps each row by its combined title and body, and
 * checks where each one leads. The delivered audit opens ResultActivity for its order and is
 * marked read; the reward opens the profile tab. Mark read then brings the unread count to zero,
 * including an item added after the screen was built.
 */
package help.nacodex.app.screens

import help.nacodex.app.R
import help.nacodex.app.data.InboxStore
import help.nacodex.app.data.NotificationItem
import help.nacodex.app.data.NotificationKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Fixed once per test instance, so the two timestamps are exactly one minute apart.
     */
    private val now = System.currentTimeMillis()

    @Test fun itemOpensItsScreenAndIsMarkedRead() {
        InboxStore.add(app, NotificationItem("n1", NotificationKind.AUDIT_DELIVERED, "Report ready", "ord_4 delivered", "ord_4", now - 60_000, false))
        InboxStore.add(app, NotificationItem("n2", NotificationKind.REWARD, "Reward", "You earned 5", "latest", now, false))
        val act = Robolectric.buildActivity(NotificationsActivity::class.java, Nav.notifications(app)).setup().get()
        val root = act.window.decorView

        // Rows are matched by title and body joined with a full stop and a space.
        ScreenKit.tap(root, "Report ready. ord_4 delivered")
        val opened = shadowOf(act).nextStartedActivity
        assertEquals(ResultActivity::class.java.name, opened.component?.className)
        assertEquals("ord_4", opened.getStringExtra(Nav.EXTRA_ID))
        assertTrue(InboxStore.all(app).first { it.id == "n1" }.read)
        // Only n2 is still unread, so the count is 1.
        assertEquals(1, InboxStore.unreadCount(app))

        ScreenKit.tap(root, "Reward. You earned 5")
        // The reward intent carries the profile tab in EXTRA_TAB; -1 would show that no tab was
        // passed.
        assertEquals(Nav.TAB_PROFILE, shadowOf(act).nextStartedActivity.getIntExtra(Nav.EXTRA_TAB, -1))
        InboxStore.add(app, NotificationItem("n3", NotificationKind.CONTRIBUTION_ACCEPTED, "Accepted", "c_1", "c_1", now, false))
        ScreenKit.tap(root, app.getString(R.string.ntf_mark_read))
        assertEquals(0, InboxStore.unreadCount(app))
    }
}
