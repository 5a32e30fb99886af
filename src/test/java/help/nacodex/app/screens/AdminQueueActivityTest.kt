/*
 * Checks the admin queue screen. An order and a contribution created through AdminKit are listed,
 * the Processing filter hides the still-received order, and tapping the order starts
 * AdminOrderActivity. A second test saves the customer session and expects the screen's refusal
 * text, a not_admin error code from adminOrders, and no Contributions section.
 */
package help.nacodex.app.screens

import help.nacodex.app.auth.SessionStore
import help.nacodex.app.net.Gateways
import help.nacodex.app.net.errorOrNull
import help.nacodex.app.screens.AdminKit.click
import help.nacodex.app.screens.AdminKit.ctx
import help.nacodex.app.screens.AdminKit.has
import help.nacodex.app.screens.AdminKit.root
import help.nacodex.app.screens.AdminKit.until
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdminQueueActivityTest {
    @Before fun start() = AdminKit.start()

    @Test fun waitingOrdersAndContributionsAreListedFilteredAndOpen() {
        val order = AdminKit.order()
        AdminKit.contribution("Unsafe deep links")
        val a = AdminKit.open(AdminQueueActivity::class.java)
        until { has(root(a), order) && has(root(a), "Unsafe deep links") }

        click({ root(a) }, "Processing")                // the order is still received
        until { !has(root(a), order) }
        // Switching back to All open brings the order back so its row can be tapped.
        click({ root(a) }, "All open")
        click({ root(a) }, order)
        assertEquals(AdminOrderActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun aCustomerWalletIsKeptOut() {
        SessionStore.save(ctx, AdminKit.customer)
        val a = AdminKit.open(AdminQueueActivity::class.java)
        until { has(root(a), "Admins only.") }
        // adminOrders is called directly with an empty list, so the refusal is also checked at the
        // gateway and not only on screen.
        assertEquals("not_admin", runBlocking { Gateways.current(ctx).adminOrders(emptyList()).errorOrNull()?.code })
        assertFalse(has(root(a), "Contributions"))
    }
}
