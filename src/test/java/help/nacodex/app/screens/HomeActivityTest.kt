/*
 * Checks the home screen against what StubServer holds for a signed-in wallet: one processing
 * order, one delivered order, and one submitted contribution. The overview must list both orders,
 * with counts of one active order and one contribution in evaluation. See all opens the orders
 * list filtered to active orders, the all filter adds the delivered one, and tapping a row starts
 * a screen carrying that order's id. On the contribute tab the contribution is listed, and its
 * start button opens ContributeActivity.
 */
package help.nacodex.app.screens

import help.nacodex.app.R
import help.nacodex.stubs.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var wallet: String

    /**
     * ScreenKit.settle runs after each test, whether it passed or failed.
     */
    @After fun settle() = ScreenKit.settle()

    @Before fun standIns() {
        StubServer.reset()
        wallet = ScreenKit.signIn(app)
        ScreenKit.holdOrder(wallet, "ord_1", "Web audit", "processing")
        ScreenKit.holdOrder(wallet, "ord_2", "Mobile audit", "delivered")
        // The contribution is posted as the signed-in wallet, so it belongs to this user's lists.
        StubServer.call("POST", "/app/contribution/submit",
            JSONObject().put("title", "Leaked key rule").put("kind", "rule").put("body", "rule body").toString(), wallet)
    }

    @Test fun overviewAndOrdersListShowWhatTheServiceHolds() {
        val act = Robolectric.buildActivity(HomeActivity::class.java, Nav.home(app)).setup().get()
        val root = act.window.decorView
        val plural = app.resources
        // The test waits on the contribution title, then reads the screen once and asserts the
        // rest without polling.
        ScreenKit.until(root) { "Leaked key rule" in ScreenKit.texts(root) }
        val shown = ScreenKit.texts(root)
        assertTrue(shown.containsAll(listOf("Web audit", "Mobile audit",
            plural.getQuantityString(R.plurals.pl_active_orders, 1, 1),
            plural.getQuantityString(R.plurals.pl_in_evaluation, 1, 1))))

        ScreenKit.tap(root, app.getString(R.string.home_see_all))
        ScreenKit.until(root) { "Web audit" in ScreenKit.texts(root) }
        assertFalse("Mobile audit" in ScreenKit.texts(root))          // Active filter
        ScreenKit.tap(root, app.getString(R.string.ord_filter_all))
        // No wait here: the filter change is expected to apply at once.
        assertTrue("Mobile audit" in ScreenKit.texts(root))
        ScreenKit.tap(root, "Web audit")
        assertEquals("ord_1", shadowOf(act).nextStartedActivity.getStringExtra(Nav.EXTRA_ID))
    }

    @Test fun myContributions() {
        val act = Robolectric.buildActivity(HomeActivity::class.java, Nav.home(app, Nav.TAB_CONTRIBUTE)).setup().get()
        val root = act.window.decorView
        ScreenKit.until(root) { "Leaked key rule" in ScreenKit.texts(root) }
        ScreenKit.tap(root, app.getString(R.string.con_start))
        assertEquals(ContributeActivity::class.java.name, shadowOf(act).nextStartedActivity.component?.className)
    }
}
