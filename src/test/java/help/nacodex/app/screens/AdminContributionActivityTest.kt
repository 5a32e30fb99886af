package help.nacodex.app.screens

import android.widget.EditText
import help.nacodex.app.auth.SessionStore
import help.nacodex.app.data.ContributionStatus
import help.nacodex.app.net.ApiResult
import help.nacodex.app.net.Gateways
import help.nacodex.app.screens.AdminKit.click
import help.nacodex.app.screens.AdminKit.ctx
import help.nacodex.app.screens.AdminKit.has
import help.nacodex.app.screens.AdminKit.root
import help.nacodex.app.screens.AdminKit.sheet
import help.nacodex.app.screens.AdminKit.texts
import help.nacodex.app.screens.AdminKit.until
import help.nacodex.app.screens.AdminKit.views
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.math.BigInteger

@RunWith(RobolectricTestRunner::class)
class AdminContributionActivityTest {
    @Before fun start() = AdminKit.start()

    private fun customerTotal(): BigInteger {
        SessionStore.save(ctx, AdminKit.customer)
        return runBlocking { (Gateways.current(ctx).rewards() as ApiResult.Ok).value.totalNx }
    }

    @Test fun evaluateOnAnAccountThenAcceptCreatesTheRewardTheCustomerSees() {
        val a = AdminKit.open(AdminContributionActivity::class.java, AdminKit.contribution())
        click({ root(a) }, "Evaluate")
        click(::sheet, "API account")
        until { has(root(a), "Proposal: accept") && has(root(a), "Evaluate again") }

        click({ root(a) }, "Accept")
        click(::sheet, "Accept")                       // score and summary come prefilled from the proposal
        until { a.shown?.row?.contribution?.status == ContributionStatus.APPROVED }
        assertEquals(BigInteger.valueOf(a.shown!!.proposal!!.score * 1_000_000L), customerTotal())     // 1 $Nacodex a point
    }

    @Test fun rejectNeedsAReasonAndMayGiveAParticipationReward() {
        val a = AdminKit.open(AdminContributionActivity::class.java, AdminKit.contribution(body = "Keys leak."))
        click({ root(a) }, "Evaluate")
        click(::sheet, "API account")
        until { has(root(a), "Proposal: reject") }
        assertTrue(texts(root(a)).contains("No tier") && "null" !in texts(root(a)))   // the tier worded, not its wire value
        click({ root(a) }, "Reject")
        views(sheet()).filterIsInstance<EditText>().first().setText("")          // the proposal's reason is prefilled
        click(::sheet, "Reject")
        until { has(sheet(), "A reason is required.") }
        views(sheet()).filterIsInstance<EditText>().first().setText("already known")
        click(::sheet, "Give a participation reward")
        click(::sheet, "Reject")
        until { a.shown?.row?.contribution?.status == ContributionStatus.REJECTED }
        assertEquals(BigInteger.valueOf(500_000), customerTotal())
    }

    @Test fun revokeIsPreviewedThenTakesTheUnclaimedRewardBack() {
        val id = AdminKit.contribution()
        AdminKit.asAdmin("POST", "/app/admin/contributions/$id/accept", JSONObject().put("score", 60).put("summary", "useful"))
        val a = AdminKit.open(AdminContributionActivity::class.java, id)
        click({ root(a) }, "Revoke")
        click(::sheet, "Check")
        until { has(sheet(), "A note is required.") }
        views(sheet()).filterIsInstance<EditText>().first().setText("plagiarised")
        click(::sheet, "Check")
        until { has(sheet(), "1 rewards, 60 \$Nacodex, 0 claimed") }
        click(::sheet, "Revoke now")
        until { has(root(a), "Contribution revoked.") }
        assertEquals(BigInteger.ZERO, customerTotal())
    }
}
