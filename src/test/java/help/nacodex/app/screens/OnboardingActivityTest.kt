/*
 * Walks the three onboarding pages with an order intent given as the destination. The onboarded
 * flag stays false until connect is tapped. Connect then starts ConnectActivity, carrying the
 * order intent in EXTRA_NEXT with its target and id intact, and onboarding finishes.
 */
package help.nacodex.app.screens

import android.content.Intent
import help.nacodex.app.R
import help.nacodex.app.core.NxPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun threePagesThenConnectWithTheDestination() {
        val target = Nav.order(app, "ord_7")
        val ctl = Robolectric.buildActivity(OnboardingActivity::class.java,
            Nav.onboarding(app).putExtra(Nav.EXTRA_NEXT, target)).setup()
        val root = ctl.get().window.decorView
        assertTrue(app.getString(R.string.onb_1_title) in ScreenKit.texts(root))
        // Two taps of next move from page one to page three.
        ScreenKit.tap(root, app.getString(R.string.onb_next))
        ScreenKit.tap(root, app.getString(R.string.onb_next))
        assertTrue(app.getString(R.string.onb_3_title) in ScreenKit.texts(root))
        // Paging through alone must not mark onboarding done.
        assertFalse(NxPrefs.onboarded(app))

        ScreenKit.tap(root, app.getString(R.string.onb_connect))
        assertTrue(NxPrefs.onboarded(app))
        val next = shadowOf(ctl.get()).nextStartedActivity
        assertEquals(ConnectActivity::class.java.name, next.component?.className)
        val dest = next.getParcelableExtra(Nav.EXTRA_NEXT, Intent::class.java)!!
        assertEquals(OrderDetailActivity::class.java.name, dest.component?.className)
        assertEquals("ord_7", dest.getStringExtra(Nav.EXTRA_ID))
        assertTrue(ctl.get().isFinishing)
    }
}
