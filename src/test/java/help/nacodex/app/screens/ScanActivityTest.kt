package help.nacodex.app.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import help.nacodex.app.R
import help.nacodex.app.flow.AuditFlow
import help.nacodex.app.flow.PendingZip
import help.nacodex.app.prep.ZipScanner
import help.nacodex.app.prep.testTree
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanActivityTest {
    private val ctx get() = OrderKit.ctx
    private val manifest = ZipScanner.MANIFEST_NAME to """{"level":"L1"}"""

    @Before fun signIn() = OrderKit.signIn()

    /** A zip the test makes, picked as the prep screen would, and the scan screen opened on it. */
    private fun scanZip(vararg entries: Pair<String, String>): ScanActivity {
        val f = File.createTempFile("pick", ".zip", ctx.cacheDir)
        ZipOutputStream(f.outputStream()).use { z ->
            for ((n, t) in entries) { z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()) }
        }
        AuditFlow.setZip(ctx, Uri.fromFile(f), "app.zip", f.length())
        return scanned(OrderKit.open(ScanActivity::class.java))
    }

    private fun scanned(a: ScanActivity) = a.also { OrderKit.until("the scan", a) { AuditFlow.report != null } }

    private fun started(a: Activity) = shadowOf(a).nextStartedActivity?.component?.className

    @Test fun secretZipIsBlockedAndSentBackToPick() {
        val a = scanZip(manifest, "app/Keys.kt" to "val k = \"AKIAABCDEFGHIJKLMNOP\"")
        assertTrue(OrderKit.shows(a, a.getString(R.string.scan_blocked_title)))
        assertFalse(OrderKit.shows(a, "AKIAABCDEFGHIJKLMNOP"))
        assertEquals(View.GONE, a.cont.visibility)
        // the zip was copied into the private pending folder before the scan
        assertTrue(PendingZip.isPending(ctx, AuditFlow.zipUri))
        OrderKit.click(a, a.getString(R.string.scan_pick_again))
        assertEquals(PrepActivity::class.java.name, started(a))
    }

    @Test fun cleanZipGoesOnToTheCatalog() {
        val a = scanZip(manifest, "app/Main.kt" to "fun main() {}")
        assertTrue(OrderKit.shows(a, a.getString(R.string.scan_clean_title)))
        OrderKit.click(a, a.getString(R.string.scan_continue))
        assertEquals(CatalogActivity::class.java.name, started(a))
    }

    @Test fun warnedZipNeedsTheConfirmation() {
        val a = scanZip(manifest, "app/Db.kt" to "val password = \"hunter2hunter2\"")
        assertTrue(OrderKit.shows(a, a.getString(R.string.scan_warn_title)))
        OrderKit.click(a, a.getString(R.string.scan_continue))
        assertNull(started(a))
        OrderKit.confirm()
        assertEquals(CatalogActivity::class.java.name, started(a))
    }

    @Test fun pickedFolderIsZippedAndScanned() {
        val tree = testTree(ctx, mapOf(manifest, "src/Main.kt" to "fun main() {}", "node_modules/x.js" to "x"))
        val prep = OrderKit.open(PrepActivity::class.java)
        OrderKit.click(prep, prep.getString(R.string.prep_pick_folder))
        val sp = shadowOf(prep)
        sp.receiveResult(sp.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(tree))
        OrderKit.until("the zipped folder", prep) { AuditFlow.zipName == "proj.zip" }
        val a = scanned(OrderKit.next(prep, ScanActivity::class.java))
        assertEquals(2, AuditFlow.report!!.fileCount)
        assertTrue(a.cont.isEnabled)
    }
}
