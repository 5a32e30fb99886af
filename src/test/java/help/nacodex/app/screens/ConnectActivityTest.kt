package help.nacodex.app.screens

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import help.nacodex.app.R
import help.nacodex.app.auth.SessionStore
import help.nacodex.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The order intent is wrapped in the connect intent so a successful sign-in has a destination
     * to open.
     */
    private fun connect() = Robolectric.buildActivity(ConnectActivity::class.java,
        Nav.connect(app, Nav.order(app, "ord_9"))).setup().get()

    @Test fun withoutAWalletAppTheNoWalletCardLeadsToTheStore() {
        val act = connect()
        val root = act.window.decorView
        ScreenKit.tap(root, app.getString(R.string.onb_connect))
        ScreenKit.until(root) { app.getString(R.string.onb_no_wallet) in ScreenKit.texts(root) }
        ScreenKit.tap(root, app.getString(R.string.core_open_play_store))
        // Only the URL prefix of the store search is checked.
        assertTrue(shadowOf(act).nextStartedActivity.dataString!!.startsWith("https://play.google.com/store/search"))
    }

    @Test fun signsInWithThePickedWalletUnlessNotInvited() {
        val pkg = "ag.jup.jupiter.android"
        val pm = shadowOf(app.packageManager)
        // The package is installed with a label because the connect button text is built from that
        // label with core_connect_with.
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = "Jupiter" }
        })
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("solana-wallet://")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Wallet" } })
        StubServer.reset("whitelist" to "someone-else")
        ScreenKit.fresh()
        val act = connect()
        val root = act.window.decorView
        val label = app.getString(R.string.core_connect_with, "Jupiter")
        ScreenKit.tap(root, label)
        ScreenKit.until(root) { app.getString(R.string.core_err_not_invited) in ScreenKit.texts(root) }
        // A refused sign-in must leave no saved session.
        assertNull(SessionStore.current(app))

        // A reset with no settings drops the whitelist, so the same tap now signs in.
        StubServer.reset()
        ScreenKit.tap(root, label)
        ScreenKit.until(root) { SessionStore.current(app) != null }
        // Home under the destination the screen was given
        val started = listOf(shadowOf(act).nextStartedActivity, shadowOf(act).nextStartedActivity)
        // The two started intents are compared as a set, so their order in the queue is not
        // pinned.
        assertEquals(setOf(HomeActivity::class.java.name, OrderDetailActivity::class.java.name),
            started.map { it.component?.className }.toSet())
        assertTrue(act.isFinishing)
        assertNotNull(SessionStore.current(app)?.token)
    }
}
