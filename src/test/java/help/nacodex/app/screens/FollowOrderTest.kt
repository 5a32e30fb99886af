/*
 * Follows an order after checkout. Each test signs in, places a free order with the code FREE100
 * through OrderKit.order, and takes the order id from StubServer. One test opens the order detail
 * and checks that an admin run is shown once check now is tapped. The other test runs and delivers
 * the order as ADMIN, then opens the result and checks finding order, the score ring's
 * description, the info filter, and the text handed to the share intent.
 */
package help.nacodex.app.screens

import android.content.Intent
import android.view.View
import android.widget.TextView
import help.nacodex.app.R
import help.nacodex.app.screens.OrderKit.ADMIN
import help.nacodex.app.screens.OrderKit.click
import help.nacodex.app.screens.OrderKit.ctx
import help.nacodex.app.screens.OrderKit.next
import help.nacodex.app.screens.OrderKit.shows
import help.nacodex.app.screens.OrderKit.texts
import help.nacodex.app.screens.OrderKit.until
import help.nacodex.app.ui.ScoreRingView
import help.nacodex.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FollowOrderTest {

    /** A free order (code FREE100) whose code was sent: its id. */
    private fun sentOrder(): Pair<PaidActivity, String> {
        OrderKit.signIn()
        val paid = OrderKit.order(code = "FREE100")
        // Waits for both the sent text and a USDC amount, so the upload has finished before the id
        // is read.
        until("the upload", paid) { shows(paid, ctx.getString(R.string.sub_sent)) && shows(paid, " USDC") }
        // single() relies on signIn having reset StubServer, which leaves this as the only order.
        return paid to StubServer.service.orders.keys.single()
    }

    @Test fun orderStatusFollowsTheServer() {
        val (paid, id) = sentOrder()
        click(paid, ctx.getString(R.string.chk_view_order))
        val detail = next(paid, OrderDetailActivity::class.java)
        until("the order", detail) { shows(detail, id) && shows(detail, ctx.getString(R.string.core_ord_received)) }

        // The run is started on the server first, then check now is tapped so the detail fetches
        // the new status.
        StubServer.call("POST", "/app/admin/orders/$id/run", "{}", ADMIN)
        click(detail, ctx.getString(R.string.core_check_now))
        until("the running audit", detail) { shows(detail, ctx.getString(R.string.ord_status_running)) }
    }

    @Test fun deliveredAuditIsReadWithItsFindings() {
        val (_, id) = sentOrder()
        StubServer.call("POST", "/app/admin/orders/$id/run", "{}", ADMIN)
        // Run comes before deliver, so the order is delivered with a report.
        StubServer.call("POST", "/app/admin/orders/$id/deliver", "{}", ADMIN)

        val detail = OrderKit.open(OrderDetailActivity::class.java, Nav.order(ctx, id))
        click(detail, ctx.getString(R.string.ord_view_result))
        val result = next(detail, ResultActivity::class.java)
        until("the report", result) { shows(result, "Open TODO") && shows(result, "app/src/Main.kt:1") }
        assertTrue(texts(result).indexOf("Cleartext URL") < texts(result).indexOf("Open TODO"))   // low before info
        val ring = OrderKit.views(result.window.decorView).filterIsInstance<ScoreRingView>().single()
        assertEquals(ctx.getString(R.string.ord_score) + ": 990", ring.contentDescription)       // out of 1000

        // The info severity label sits inside its filter control, so the click goes to the label's
        // parent.
        val info = OrderKit.views(result.window.decorView).first { (it as? TextView)?.text == ctx.getString(R.string.sev_info) }
        (info.parent as View).performClick()
        until("the filter", result) { !shows(result, "Open TODO") && shows(result, "Cleartext URL") }

        click(result, ctx.getString(R.string.ord_ask_claude))
        // The started intent wraps the share intent in EXTRA_INTENT, so the text is read from the
        // inner intent.
        val share = shadowOf(result).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The location and finding lines are laid out exactly like this for the http URL in
        // Util.kt from OrderKit.zip.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Location: app/src/Util.kt:1\nFinding: Cleartext URL"))
    }
}
