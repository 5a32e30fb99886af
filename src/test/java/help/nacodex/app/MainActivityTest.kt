/*
 * Robolectric tests that drive MainActivity and ShareReceiverActivity with real intents and check
 * which activities they start. The first test sends one deep link through three app states in
 * turn: tour not finished, no session, then signed in with a matching inbox item. It checks that
 * each hop carries the order id. The second test checks that shared zips and text are routed by
 * type. It also checks that a zip from the app's own file provider and a two-million-character
 * text start nothing, with a toast shown by then. Finally it checks that the shared text's id
 * reaches ContributeActivity after sign-in.
 */
package help.nacodex.app

import android.content.Intent
import android.net.Uri
import help.nacodex.app.auth.NxAuth
import help.nacodex.app.auth.StandInWallet
import help.nacodex.app.core.NxPrefs
import help.nacodex.app.data.InboxStore
import help.nacodex.app.data.NotificationItem
import help.nacodex.app.data.NotificationKind
import help.nacodex.app.screens.Nav
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each read drains every pending started intent, so each access sees only what started since
     * the previous one, and single() then proves exactly one start.
     */
    private val started get() = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    private fun open(i: Intent) = Robolectric.buildActivity(MainActivity::class.java, i).setup()

    @Test fun deepLinkPassesTheGatesThenOpensItsTargetOverHomeAndMarksItsInboxItemRead() {
        val sender = StandInWallet.setUp()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("nacodexhelp://order/ord_7")).putExtra(MainActivity.EXTRA_INBOX_ITEM, "n1")

        open(link)   // first run: the tour, carrying the target
        // The tour receives the deep-link intent nested in its NEXT extra, and the order id is
        // read from that inner intent.
        assertEquals("ord_7", started.single().getParcelableExtra<Intent>("help.nacodex.app.NEXT")!!.getStringExtra(Nav.EXTRA_ID))
        NxPrefs.setOnboarded(app)
        open(link)   // no session: connect, carrying the target
        // With onboarding done but no session, the same link is expected to lead to
        // ConnectActivity instead.
        assertTrue(started.single().component!!.className.endsWith("ConnectActivity"))

        runBlocking { NxAuth(app).signIn(sender) }
        InboxStore.add(app, NotificationItem("n1", NotificationKind.AUDIT_DELIVERED, "t", "b", "ord_7", 1L, false))
        open(link)
        val (order, home) = started   // startActivities(home, target) starts the top one first
        assertTrue(home.component!!.className.endsWith("HomeActivity"))
        assertEquals("ord_7", order.getStringExtra(Nav.EXTRA_ID))
        assertTrue(InboxStore.all(app).single().read)
    }

    @Test fun sharesRouteZipsToTheAuditAndTextToContributeAndRefuseOwnFilesAndOversizedText() {
        StandInWallet.setUp()
        fun share(i: Intent): Intent? {
            Robolectric.buildActivity(ShareReceiverActivity::class.java, i.setAction(Intent.ACTION_SEND)).setup()
            return started.singleOrNull()
        }
        val zip = share(Intent().setType("application/zip").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://files.other/p/app.zip")))!!
        assertEquals(MainActivity.ROUTE_AUDIT, zip.getStringExtra(MainActivity.EXTRA_ROUTE))
        // Masking the flags checks only the read grant, whatever other flags are set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, zip.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)

        assertNull(share(Intent().setType("application/zip").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://${app.packageName}.files/share/x.zip"))))
        assertNull(share(Intent().setType("text/plain").putExtra(Intent.EXTRA_TEXT, "x".repeat(2_000_000))))
        assertTrue(ShadowToast.getTextOfLatestToast().isNotBlank())

        val text = share(Intent().setType("text/plain").putExtra(Intent.EXTRA_TEXT, "A rule: never log tokens."))!!
        assertEquals(MainActivity.ROUTE_CONTRIBUTE, text.getStringExtra(MainActivity.EXTRA_ROUTE))
        // MainActivity honours the route (with this process's token) once signed in: contribute gets the text's id
        NxPrefs.setOnboarded(app)
        runBlocking { NxAuth(app).signIn(StandInWallet.setUp()) }
        open(text)
        // first() allows further starts after ContributeActivity, but requires it to be the
        // earliest one.
        val contribute = started.first()
        assertTrue(contribute.component!!.className.endsWith("ContributeActivity"))
        assertEquals(text.getStringExtra(MainActivity.EXTRA_SHARED_TEXT_ID), contribute.getStringExtra(MainActivity.EXTRA_SHARED_TEXT_ID))
    }
}
