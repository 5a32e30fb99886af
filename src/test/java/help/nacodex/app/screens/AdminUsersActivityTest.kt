/*
 * Opens the admin users screen and waits for the admin row and its "in 90 days" text. It then taps
 * the customer's row and waits for that user's sign-in list.
 */
package help.nacodex.app.screens

import help.nacodex.app.screens.AdminKit.click
import help.nacodex.app.screens.AdminKit.has
import help.nacodex.app.screens.AdminKit.root
import help.nacodex.app.screens.AdminKit.until
import help.nacodex.app.ui.NxActivity
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminUsersActivityTest {
    @Before fun start() = AdminKit.start()

    @Test fun usersAreListedAndARowOpensItsSignIns() {
        val a = AdminKit.open(AdminUsersActivity::class.java)
        until { has(root(a), "admin") && has(root(a), "in 90 days") }
        // The row is matched by NxActivity.shortAddress, so the label must be built the same way
        // the screen builds it.
        click({ root(a) }, NxActivity.shortAddress(AdminKit.customer.wallet))
        until { has(root(a), "Sign-ins") && has(root(a), "ok · message") }
    }
}
