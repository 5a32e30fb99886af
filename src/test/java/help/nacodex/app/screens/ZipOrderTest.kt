/*
 * Drives the zip order flow end to end under Robolectric against the stub server. The first test
 * checks that a paid order reaches the submitted state and that the server holds its files and the
 * payment signature. The second makes the first upload fail, then resends the archive from the
 * order's detail screen and checks that the server now holds its files.
 */
package help.nacodex.app.screens

import android.app.Activity
import android.content.Intent
import help.nacodex.app.R
import help.nacodex.app.flow.AuditFlow
import help.nacodex.app.pay.OrderDraftStore
import help.nacodex.app.screens.OrderKit.click
import help.nacodex.app.screens.OrderKit.ctx
import help.nacodex.app.screens.OrderKit.next
import help.nacodex.app.screens.OrderKit.shows
import help.nacodex.app.screens.OrderKit.until
import help.nacodex.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ZipOrderTest {

    @Test fun zipIsPreparedScannedPricedPaidAndUploaded() {
        OrderKit.signIn()
        val paid = OrderKit.order()
        until("the upload") { shows(paid, ctx.getString(R.string.sub_sent)) }
        val draft = OrderDraftStore.get(ctx, AuditFlow.draftId!!)!!
        assertEquals(OrderDraftStore.State.SUBMITTED, draft.state)
        // getValue throws when the server holds no order under the draft's audit id, so this line
        // also proves that the upload reached the server.
        val order = StubServer.service.orders.getValue(draft.auditId!!).o
        // Both tests expect three files, the same count the resent archive gives in the second
        // test.
        assertEquals(3, order.getInt("file_count"))
        assertEquals(draft.txSignature, order.getString("tx_signature"))
    }

    @Test fun codeOfAPaidOrderIsResentFromItsOrder() {
        OrderKit.signIn()
        // the stand-in cannot store the first upload (its data folder sits under a file)
        System.setProperty("nx.stub.data", OrderKit.zip().path + "/data")
        val paid = try {
            OrderKit.order().also { p -> until("the refusal", p) { shows(p, ctx.getString(R.string.action_retry)) } }
        } finally { System.clearProperty("nx.stub.data") }
        val draftId = paid.draftId
        // CREDITED rather than SUBMITTED: payment went through but the upload was refused, and
        // this state is what the detail screen then offers to resend.
        assertEquals(OrderDraftStore.State.CREDITED, OrderDraftStore.get(ctx, draftId)!!.state)

        val detail = OrderKit.open(OrderDetailActivity::class.java, Nav.order(ctx, draftId))
        click(detail, ctx.getString(R.string.sub_title))
        val upload = next(detail, UploadActivity::class.java)
        click(upload, ctx.getString(R.string.sub_pick))
        val pick = shadowOf(upload).nextStartedActivityForResult
        // The picker is answered by handing the activity's pending result back with the zip's Uri,
        // as a document picker would.
        shadowOf(upload).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(OrderKit.zip()))
        until("the resend") { shows(upload, ctx.getString(R.string.sub_sent)) }
        val auditId = OrderDraftStore.get(ctx, draftId)!!.auditId!!
        assertEquals(3, StubServer.service.orders.getValue(auditId).o.getInt("file_count"))
    }
}
