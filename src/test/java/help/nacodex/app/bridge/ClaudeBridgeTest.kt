package help.nacodex.app.bridge

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import help.nacodex.app.data.AuditResult
import help.nacodex.app.data.SeverityCounts
import help.nacodex.app.prep.PrepLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ClaudeBridgeTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Suppress("DEPRECATION")
    private fun sent(chooser: Intent): Intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!

    @Test fun aReportOverTheTextLimitIsSharedAsAFileThroughTheFileProvider() {
        val md = "# Report\n" + "x".repeat(ClaudeBridge.SHARE_TEXT_MAX)
        val result = AuditResult("ord_7", "", "", 800, "pass", emptyList(), "medium", 1, 1L,
            SeverityCounts(), emptyList(), null, md)
        val send = sent(ClaudeBridge.askAboutReport(ctx, result))
        @Suppress("DEPRECATION") val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("${ctx.packageName}.files", uri.authority)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("attached as Nacodex_report_ord_7.md."))
        assertEquals(md, ctx.contentResolver.openInputStream(uri)!!.use { it.reader().readText() })
    }

    @Test fun aPrepPromptFromTheAssetsGoesInlineWithTheGuide() {
        val text = sent(ClaudeBridge.prepPrompt(ctx, PrepLevel.L2)).getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.startsWith("Prepare a copy of my project for a Nacodex audit at level L2"))
        assertTrue(text.contains("===== AUDIT_PREP_GUIDE.md =====") && text.contains("===== secret_patterns.json ====="))
    }

    @Test fun aReplyBlockOnTheClipboardIsOfferedOnce() {
        ctx.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("reply",
            "<<<NACODEX-CONTRIBUTION v1\nkind: rule\ntitle: Pin the TLS key\n---\nThe body.\n>>>"))
        assertEquals("Pin the TLS key", ClaudeBridge.checkClipboard(ctx)?.title)
        assertNull(ClaudeBridge.checkClipboard(ctx))
    }
}
