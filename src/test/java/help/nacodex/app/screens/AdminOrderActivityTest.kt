/*
 * Drives the admin order screen through the AdminKit helpers, with each test starting from
 * AdminKit.start. One test runs an audit on a picked account, delivers the order, downloads the
 * code, and then reads the order and report back as the customer. The other test fails an order
 * only after a note is entered, then refunds a second order. Status changes are awaited by polling
 * the screen's shown order.
 */
package help.nacodex.app.screens

import androidx.appcompat.app.AlertDialog
import help.nacodex.app.auth.SessionStore
import help.nacodex.app.data.OrderStatus
import help.nacodex.app.net.ApiResult
import help.nacodex.app.net.Gateways
import help.nacodex.app.screens.AdminKit.click
import help.nacodex.app.screens.AdminKit.ctx
import help.nacodex.app.screens.AdminKit.has
import help.nacodex.app.screens.AdminKit.root
import help.nacodex.app.screens.AdminKit.sheet
import help.nacodex.app.screens.AdminKit.until
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AdminOrderActivityTest {
    @Before fun start() = AdminKit.start()

    /**
     * Presses the positive button of the latest AlertDialog. The Deliver and Refund steps each ask
     * for this confirmation before the order's status moves.
     */
    private fun confirm() = (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    @Test fun runOnAnAccountThenDeliverGivesTheCustomerTheReportAndTheCodeDownloads() {
        val id = AdminKit.order()
        val a = AdminKit.open(AdminOrderActivity::class.java, id)
        until { has(root(a), "please look at auth") }
        click({ root(a) }, "Run audit")
        click(::sheet, "Max account 1")
        // Both texts must appear before Deliver is pressed, so the audit run has finished first.
        until { has(root(a), "Forced onto the max1 account") && has(root(a), "Run audit again") }

        click({ root(a) }, "Deliver")
        confirm()
        until { a.shown?.status == OrderStatus.DELIVERED }
        click({ root(a) }, "Download code")
        until { shadowOf(a).peekNextStartedActivity() != null }
        // Only the prefix of the started view intent's URL is checked, since the rest of the
        // download path varies.
        assertTrue(shadowOf(a).nextStartedActivity.dataString!!.startsWith("https://service.example/app/admin/download/"))

        // Saving the customer session before calling Gateways.current lets the checks below read
        // the order and report as the customer, not as the admin.
        SessionStore.save(ctx, AdminKit.customer)
        runBlocking {
            val gw = Gateways.current(ctx)
            assertEquals(OrderStatus.DELIVERED, (gw.order(id) as ApiResult.Ok).value.status)
            assertTrue((gw.report(id) as ApiResult.Ok).value.reportMarkdown!!.contains("Hard-coded credential"))
        }
    }

    @Test fun failNeedsANoteAndAPaidOrderCanBeRefunded() {
        val a = AdminKit.open(AdminOrderActivity::class.java, AdminKit.order())
        click({ root(a) }, "Fail order")
        // This first submit has an empty note and must be refused with the required-note message.
        click(::sheet, "Fail order")
        until { has(sheet(), "A note is required.") }
        AdminKit.views(sheet()).filterIsInstance<android.widget.EditText>().first().setText("the zip is empty")
        click(::sheet, "Fail order")
        until { a.shown?.status == OrderStatus.FAILED }

        // The test name calls this a paid order; it is created with the argument "12.5", unlike
        // the first order.
        val b = AdminKit.open(AdminOrderActivity::class.java, AdminKit.order("12.5"))
        click({ root(b) }, "Refund")
        confirm()
        until { b.shown?.status == OrderStatus.REFUNDED }
    }
}
