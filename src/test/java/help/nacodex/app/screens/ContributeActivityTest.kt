/*
 * Tests the contribution wizard on ContributeActivity after OrderKit.signIn and
 * ContributeFlow.reset. The first test walks through three steps: a typed topic, a draft file
 * returned through the picker result, and a note. It checks what StubServer received, rejects the
 * contribution as ADMIN, then finds it on the home contribute tab and opens its detail, which
 * shows the text kept on the device. The second test puts a reply block on the clipboard and uses
 * it through the offered button. It then backs out to step one and checks that the offer does not
 * come back after a pause and resume.
 */
package help.nacodex.app.screens

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import help.nacodex.app.R
import help.nacodex.app.core.NxPrefs
import help.nacodex.app.flow.ContributeFlow
import help.nacodex.stubs.StubServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContributeActivityTest {
    private val ctx get() = OrderKit.ctx

    @Before fun signIn() {
        OrderKit.signIn()
        // ContributeFlow's step and source are read straight off the object, so they are reset so
        // each test starts the wizard at its first step.
        ContributeFlow.reset(ctx)
    }

    @Test fun contributionGoesThroughTheWizardToTheServiceAndShowsWithItsText() {
        val draft = File(ctx.cacheDir, "token-rule.md").apply { writeText("# Leaked token rule\n\nFlag ghp_ tokens in configs.\n") }
        val a = OrderKit.open(ContributeActivity::class.java)
        // 1 topic; 2 the draft file, through the document picker; 3 a note, then submit
        OrderKit.field(a).setText("Tokens")
        OrderKit.click(a, a.getString(R.string.onb_next))
        OrderKit.click(a, a.getString(R.string.con_pick_file))
        val sa = shadowOf(a)
        // Answers the request the screen started for a result with the draft's file Uri, as a
        // document picker would.
        sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(draft)))
        // Idling the main looper here lets the picked file be handled before the note field is
        // filled.
        shadowOf(Looper.getMainLooper()).idle()
        OrderKit.field(a).setText("First try")
        OrderKit.click(a, a.getString(R.string.con_submit))
        OrderKit.until("the submit", a) { OrderKit.shows(a, a.getString(R.string.con_submitted_title)) }
        assertTrue(NxPrefs.notifPermissionAsked(ctx)) // asked once, after the first submit

        // single() also checks that exactly one contribution reached StubServer.
        val sent = StubServer.service.contributions.values.single()
        // The expected title comes from the draft's first heading, not from the topic typed in
        // step one.
        assertEquals(Triple(OrderKit.wallet, "Leaked token rule", "First try"), Triple(sent.wallet, sent.o.getString("title"), sent.note))
        assertTrue(sent.body.contains("Flag ghp_ tokens in configs."))
        // The contribution is rejected with the reason known; its detail is then expected to show
        // the con_tier_null text.
        StubServer.call("POST", "/app/admin/contributions/${sent.o.getString("id")}/reject", """{"reason":"known"}""", OrderKit.ADMIN)

        // it shows in the contribute tab, and its detail shows the text kept on the device
        val home = OrderKit.open(HomeActivity::class.java, Nav.home(ctx, Nav.TAB_CONTRIBUTE))
        OrderKit.until("the contribution in the tab", home) { OrderKit.shows(home, "Leaked token rule") }
        val found = ArrayList<View>()
        home.window.decorView.findViewsWithText(found, "Leaked token rule", View.FIND_VIEWS_WITH_TEXT)
        var row = found.first()
        // findViewsWithText returns the text view itself, so the loop climbs parents to the first
        // clickable view, which is the row that opens the detail.
        while (!row.isClickable) row = row.parent as View
        row.performClick()
        val detail = OrderKit.next(home, ContributionDetailActivity::class.java)
        OrderKit.until("the saved text", detail) {
            OrderKit.shows(detail, "Flag ghp_ tokens in configs.") && OrderKit.shows(detail, ctx.getString(R.string.con_tier_null))
        }
    }

    @Test fun replyBlockOnTheClipboardIsOfferedOnce() {
        // The block holds a title, a kind and a body between its markers; only the body text is
        // checked below.
        val block = "<<<NACODEX-CONTRIBUTION v1\ntitle: Pinning rule\nkind: rule\n---\nPin the TLS key.\n>>>"
        ctx.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("reply", block))
        val c = Robolectric.buildActivity(ContributeActivity::class.java).setup()
        val a = c.get()
        OrderKit.click(a, a.getString(R.string.con_clip_use))
        // Using the block jumps the wizard straight to step 3 and records the given source.
        assertEquals(3 to "claude", ContributeFlow.step to ContributeFlow.source)
        assertTrue(ContributeFlow.text(ctx)!!.contains("Pin the TLS key."))
        OrderKit.click(a, a.getString(R.string.action_back))
        OrderKit.click(a, a.getString(R.string.action_back))
        // Pause and resume give the screen another chance to look at the clipboard; after the two
        // back presses, the same clip must not be offered again.
        c.pause().resume()
        assertEquals(1, ContributeFlow.step)
        assertFalse(OrderKit.shows(a, a.getString(R.string.con_clip_use)))
    }
}
