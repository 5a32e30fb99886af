package help.nacodex.app.screens

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import help.nacodex.app.R
import help.nacodex.app.flow.AuditFlow
import help.nacodex.app.flow.PendingZip
import help.nacodex.app.net.LiveGateway
import help.nacodex.app.net.LiveGatewayTest
import help.nacodex.app.prep.ZipScanner
import help.nacodex.app.prep.testTree
import help.nacodex.stubs.StubServer
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ScanActivityTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val manifest = ZipScanner.MANIFEST_NAME to """{"level":"L1"}"""

    @Before fun signIn() {
        StubServer.reset()
        LiveGatewayTest.signIn(ctx, LiveGateway(ctx))
        AuditFlow.reset(ctx)
    }

    /** Picks a zip the test makes, as the prep screen would, and opens the scan screen on it. */
    private fun scanZip(vararg entries: Pair<String, String>): ScanActivity {
        val f = File.createTempFile("pick", ".zip", ctx.cacheDir)
        ZipOutputStream(f.outputStream()).use { z ->
            for ((n, t) in entries) { z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()); z.closeEntry() }
        }
        AuditFlow.setZip(ctx, Uri.fromFile(f), "app.zip", f.length())
        return scanned(Nav.scan(ctx))
    }

    private fun scanned(intent: Intent): ScanActivity {
        val a = Robolectric.buildActivity(ScanActivity::class.java, intent).setup().get()
        waitFor { AuditFlow.report != null }
        return a
    }

    private fun waitFor(cond: () -> Boolean) {
        repeat(400) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(25) }
        throw AssertionError("timed out")
    }

    private fun text(v: View): String = when (v) {
        is TextView -> v.text.toString() + "\n"
        is ViewGroup -> (0 until v.childCount).joinToString("") { text(v.getChildAt(it)) }
        else -> ""
    }

    @Test fun secretZipIsBlockedAndSentBackToPick() {
        val a = scanZip(manifest, "app/Keys.kt" to "val k = \"AKIAABCDEFGHIJKLMNOP\"")
        val shown = text(a.body)
        assertTrue(shown.contains(a.getString(R.string.scan_blocked_title)))
        assertFalse(shown.contains("AKIAABCDEFGHIJKLMNOP"))
        assertEquals(View.GONE, a.cont.visibility)
        // the zip was copied into the private pending folder before the scan
        assertTrue(PendingZip.isPending(ctx, AuditFlow.zipUri))
    }

    @Test fun cleanZipGoesOnToTheCatalog() {
        val a = scanZip(manifest, "app/Main.kt" to "fun main() {}")
        assertTrue(text(a.body).contains(a.getString(R.string.scan_clean_title)))
        a.cont.performClick()
        assertEquals(CatalogActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test fun warnedZipNeedsTheConfirmation() {
        val a = scanZip(manifest, "app/Db.kt" to "val password = \"hunter2hunter2\"")
        assertTrue(text(a.body).contains(a.getString(R.string.scan_warn_title)))
        a.cont.performClick()
        assertNull(shadowOf(a).nextStartedActivity)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(CatalogActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test fun pickedFolderIsZippedAndScanned() {
        val tree = testTree(ctx, mapOf(manifest, "src/Main.kt" to "fun main() {}", "node_modules/x.js" to "x"))
        val prep = Robolectric.buildActivity(PrepActivity::class.java).setup().get()
        val pick = ArrayList<View>()
        prep.window.decorView.findViewsWithText(pick, prep.getString(R.string.prep_pick_folder), View.FIND_VIEWS_WITH_TEXT)
        pick.single().performClick()
        val sp = shadowOf(prep)
        sp.receiveResult(sp.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(tree))
        var next: Intent? = null
        waitFor { next = sp.nextStartedActivity; next?.component?.className == ScanActivity::class.java.name }
        assertEquals("proj.zip", AuditFlow.zipName)
        val a = scanned(next!!)
        assertEquals(2, AuditFlow.report!!.fileCount)
        assertTrue(a.cont.isEnabled)
    }
}
