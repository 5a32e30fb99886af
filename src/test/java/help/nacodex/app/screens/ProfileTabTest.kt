package help.nacodex.app.screens

import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import help.nacodex.app.R
import help.nacodex.app.auth.SessionStore
import help.nacodex.app.core.NxPrefs
import help.nacodex.app.core.NxTheme
import help.nacodex.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.math.BigInteger

@RunWith(RobolectricTestRunner::class)
class ProfileTabTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var wallet: String

    @After fun settle() = ScreenKit.settle()

    @Before fun standIns() {
        val releases = File("target/nx-updates-customer").apply { mkdirs() }
        File(releases, "41_1.0.20.apk").writeBytes(ByteArray(64))
        StubServer.reset("updates" to releases.path)
        wallet = ScreenKit.signIn(app)
        StubServer.service.reward(wallet, "contribution", BigInteger("12500000"), "ctb_1", "")
    }

    private fun profile() = Robolectric.buildActivity(HomeActivity::class.java, Nav.home(app, Nav.TAB_PROFILE)).setup().get()

    @Test fun rewardsThemeAndToggles() {
        val act = profile()
        val root = act.window.decorView
        ScreenKit.until(root) { "12.5" in ScreenKit.texts(root).joinToString() }
        ScreenKit.tap(root, app.getString(R.string.set_ntf_contrib))
        assertFalse(NxPrefs.notifyContrib(app))
        assertTrue(NxPrefs.notifyAudit(app))
        ScreenKit.onlyTracked(act)
        ScreenKit.tap(root, app.getString(R.string.set_theme_night))
        assertEquals("night", NxPrefs.themeKey(app))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        NxTheme.set(app, NxTheme.Mode.SYSTEM) // the night mode is JVM-wide: leave it as found
    }

    @Test fun walletCardMailLinksAndLicences() {
        val act = profile()
        val root = act.window.decorView
        ScreenKit.tap(root, app.getString(R.string.cd_copy_address))
        assertEquals(wallet, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)

        ScreenKit.tap(root, app.getString(R.string.set_export))
        val mail = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertTrue(wallet in mail.getStringExtra(Intent.EXTRA_TEXT)!!)

        ScreenKit.tap(root, app.getString(R.string.set_privacy))
        assertEquals("https://portal.example/privacy.html", shadowOf(act).nextStartedActivity.dataString)
        ScreenKit.tap(root, app.getString(R.string.set_licences))
        assertTrue(ShadowDialog.getShownDialogs().any { app.getString(R.string.core_licences_body) in ScreenKit.texts(it.window!!.decorView) })

        ScreenKit.tap(root, app.getString(R.string.set_disconnect))   // disconnect: signed out, back to connect
        assertTrue(shadowOf(act).nextStartedActivity.component!!.className.endsWith("ConnectActivity"))
        assertNull(SessionStore.current(app))
    }

    @Test fun updatePopupStartsTheUpdateOnProfile() {
        val act = Robolectric.buildActivity(HomeActivity::class.java, Nav.home(app)).setup().get()
        ScreenKit.until { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ScreenKit.until { true }
        // no install permission yet: the settings page for it opens
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(act).nextStartedActivity.action)
        assertTrue(app.getString(R.string.upd_button, "1.0.20") in ScreenKit.texts(act.window.decorView))
    }
}
