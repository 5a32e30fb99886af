package help.nacodex.app.screens

import android.widget.EditText
import help.nacodex.app.screens.AdminKit.click
import help.nacodex.app.screens.AdminKit.has
import help.nacodex.app.screens.AdminKit.root
import help.nacodex.app.screens.AdminKit.sheet
import help.nacodex.app.screens.AdminKit.until
import help.nacodex.app.screens.AdminKit.views
import help.nacodex.stubs.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminAutopilotActivityTest {
    @Before fun start() = AdminKit.start()

    @Test fun resumeAuditsListTheAcceptedAndLowerAWalletsReward() {
        val id = AdminKit.contribution("Token in a URL")
        AdminKit.asAdmin("POST", "/app/admin/contributions/$id/accept", JSONObject().put("score", 40).put("summary", "ok"))
        val a = AdminKit.open(AdminAutopilotActivity::class.java)
        until { has(root(a), "Token in a URL") }
        click({ root(a) }, "Resume")                      // the first row: audits; both kinds start paused
        until { has(root(a), "Running") && has(root(a), "Pause") }

        views(root(a)).filterIsInstance<EditText>().first().setText(AdminKit.customer.wallet)
        click({ root(a) }, "Find rewards")
        click({ root(a) }, "Lower")
        click(::sheet, "Lower")
        until { has(sheet(), "Enter an amount below the current one.") }
        views(sheet()).filterIsInstance<EditText>().let { it[0].setText("25"); it[1].setText("partly a duplicate") }
        click(::sheet, "Lower")
        until { has(root(a), "Reward lowered") && has(root(a), "25 \$Nacodex · contribution") }
        val me = JSONObject(StubServer.call("GET", "/app/me", wallet = AdminKit.customer.wallet))
        assertEquals("25000000", me.getJSONObject("rewards").getString("total_nx"))
    }

    @Test fun resumedContributionsAreDecidedByTheAutopilotAndEveryTenthIsHeld() {
        val a = AdminKit.open(AdminAutopilotActivity::class.java)
        click({ root(a) }, "Resume")
        until { has(root(a), "Running") }
        click({ root(a) }, "Resume")                      // now the contributions row
        until { !has(root(a), "Resume") }

        val ids = (1..10).map { AdminKit.contribution("Case $it") }
        val decided = AdminKit.open(AdminContributionActivity::class.java, ids.first())
        until { has(root(decided), "Autopilot: decided") && has(root(decided), "approved · ") }
        val held = AdminKit.open(AdminContributionActivity::class.java, ids.last())
        until { has(root(held), "Autopilot: hold") && has(root(held), "Held for a random spot-check by a person.") }
    }
}
