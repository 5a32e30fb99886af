package help.nacodex.app.screens

import help.nacodex.app.screens.AdminKit.click
import help.nacodex.app.screens.AdminKit.root
import help.nacodex.app.screens.AdminKit.texts
import help.nacodex.app.screens.AdminKit.until
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminHistoryActivityTest {
    @Before fun start() = AdminKit.start()

    @Test fun aPagesNextCursorLoadsTheOlderRows() {
        val order = AdminKit.order()
        AdminKit.asAdmin("POST", "/app/admin/orders/$order/run")
        AdminKit.asAdmin("POST", "/app/admin/orders/$order/deliver")
        val ids = (1..51).map { AdminKit.contribution("Case $it") }      // one more than a page
        ids.forEach { AdminKit.asAdmin("POST", "/app/admin/contributions/$it/reject", JSONObject().put("reason", "known")) }
        val a = AdminKit.open(AdminHistoryActivity::class.java)
        until { texts(root(a)).any { "delivered · by an admin" in it } }
        click({ root(a) }, "Contributions")
        until { texts(root(a)).contains("Case 51") && texts(root(a)).contains("Load older") }
        assertFalse(texts(root(a)).contains("Case 1"))

        click({ root(a) }, "Load older")
        until { texts(root(a)).contains("Case 1") && texts(root(a)).contains("Case 51") }
        assertFalse(texts(root(a)).contains("Load older"))
    }
}
