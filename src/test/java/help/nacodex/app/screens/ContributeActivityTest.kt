package help.nacodex.app.screens

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import help.nacodex.app.R
import help.nacodex.app.core.NxPrefs
import help.nacodex.app.flow.ContributeFlow
import help.nacodex.app.net.LiveGateway
import help.nacodex.app.net.LiveGatewayTest
import help.nacodex.stubs.StubServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContributeActivityTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var wallet: String

    @Before fun signIn() {
        StubServer.reset()
        wallet = LiveGatewayTest.signIn(ctx, LiveGateway(ctx))
        ContributeFlow.reset(ctx)
    }

    private fun waitFor(cond: () -> Boolean) {
        repeat(400) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(25) }
        throw AssertionError("timed out")
    }

    private fun views(a: Activity, text: String): List<View> =
        ArrayList<View>().also { a.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }

    private fun click(a: Activity, res: Int) { views(a, a.getString(res)).last().performClick(); shadowOf(Looper.getMainLooper()).idle() }

    private fun all(v: View, out: ArrayList<View> = ArrayList()): List<View> {
        out += v
        if (v is ViewGroup) (0 until v.childCount).forEach { all(v.getChildAt(it), out) }
        return out
    }

    @Test fun contributionGoesThroughTheWizardToTheServiceAndShowsWithItsText() {
        val draft = File(ctx.cacheDir, "token-rule.md").apply { writeText("# Leaked token rule\n\nFlag ghp_ tokens in configs.\n") }
        val a = Robolectric.buildActivity(ContributeActivity::class.java).setup().get()
        // 1 topic
        all(a.window.decorView).filterIsInstance<EditText>().single().setText("Tokens")
        click(a, R.string.onb_next)
        // 2 the draft file, through the document picker
        click(a, R.string.con_pick_file)
        val sa = shadowOf(a)
        sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(draft)))
        shadowOf(Looper.getMainLooper()).idle()
        // 3 note and submit
        assertEquals(3, ContributeFlow.step)
        all(a.window.decorView).filterIsInstance<EditText>().single().setText("First try")
        click(a, R.string.con_submit)
        waitFor { ContributeFlow.step == 4 }
        assertTrue(views(a, a.getString(R.string.con_submitted_title)).isNotEmpty())
        assertTrue(NxPrefs.notifPermissionAsked(ctx)) // asked once, after the first submit

        val sent = StubServer.service.contributions.values.single()
        assertEquals(Triple(wallet, "Leaked token rule", "First try"), Triple(sent.wallet, sent.o.getString("title"), sent.note))
        assertTrue(sent.body.contains("Flag ghp_ tokens in configs."))

        // it shows in the contribute tab, and its detail shows the text kept on the device
        val home = Robolectric.buildActivity(HomeActivity::class.java, Nav.home(ctx, Nav.TAB_CONTRIBUTE)).setup().get()
        waitFor { views(home, "Leaked token rule").isNotEmpty() }
        var row: View = views(home, "Leaked token rule").first()
        while (!row.isClickable) row = row.parent as View
        row.performClick()
        var open: Intent? = null
        waitFor { open = shadowOf(home).nextStartedActivity; open?.component?.className == ContributionDetailActivity::class.java.name }
        val detail = Robolectric.buildActivity(ContributionDetailActivity::class.java, open).setup().get()
        waitFor { all(detail.window.decorView).any { it is TextView && it.text.contains("Flag ghp_ tokens in configs.") } }
    }

    @Test fun replyBlockOnTheClipboardIsOfferedOnce() {
        val block = "<<<NACODEX-CONTRIBUTION v1\ntitle: Pinning rule\nkind: rule\n---\nPin the TLS key.\n>>>"
        ctx.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("reply", block))
        val c = Robolectric.buildActivity(ContributeActivity::class.java).setup()
        click(c.get(), R.string.con_clip_use)
        assertEquals(3 to "claude", ContributeFlow.step to ContributeFlow.source)
        assertTrue(ContributeFlow.text(ctx)!!.contains("Pin the TLS key."))
        click(c.get(), R.string.action_back); click(c.get(), R.string.action_back)
        c.pause().resume()
        assertEquals(1, ContributeFlow.step)
        assertTrue(views(c.get(), c.get().getString(R.string.con_clip_use)).isEmpty())
    }
}
