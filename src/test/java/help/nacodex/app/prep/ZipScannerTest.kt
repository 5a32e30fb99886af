package help.nacodex.app.prep

import android.net.Uri
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ZipScannerTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val manifest = ZipScanner.MANIFEST_NAME to """{"level":"L1","redactions_by_type":{}}"""

    private fun zipOf(vararg entries: Pair<String, String>): Uri {
        val f = File.createTempFile("scan", ".zip", ctx.cacheDir)
        ZipOutputStream(f.outputStream()).use { z ->
            for ((name, text) in entries) { z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()); z.closeEntry() }
        }
        return Uri.fromFile(f)
    }

    private fun scan(vararg entries: Pair<String, String>, level: PrepLevel = PrepLevel.L1) =
        runBlocking { PrepScan.scan(ctx, zipOf(*entries), level) }

    @Test fun secretLineBlocksWithItsLine() {
        val r = scan(manifest, "app/src/Keys.kt" to "val a = 1\nval b = 2\nval k = \"AKIAABCDEFGHIJKLMNOP\"\n")
        assertEquals(UploadRefusal.BLOCKED, r.refusal)
        val hit = r.blocks.single()
        assertEquals("AWS_ACCESS_KEY_ID" to 3, hit.ruleId to hit.line)
        assertTrue(r.blocksOf(BlockKind.SECRET).isNotEmpty())
        assertFalse(r.fixRequestText().contains("AKIAABCDEFGHIJKLMNOP"))
    }

    @Test fun cleanZipPassesAndIsCounted() {
        val r = scan(manifest, "app/src/main/AndroidManifest.xml" to "<manifest/>", "app/build/out.txt" to "x")
        assertTrue(r.canUpload && r.warns.isEmpty() && !r.needsConfirm)
        assertEquals(ManifestState.OK, r.manifestState)
        assertEquals(3 to 2, r.fileCount to r.countedFiles)
        assertTrue(r.auditedAndroid)
    }

    @Test fun warningsNeedConfirmAndFollowTheLevel() {
        val pw = "src/Db.kt" to "val password = \"hunter2hunter2\""
        val r = scan(pw)
        assertTrue(r.canUpload && r.needsConfirm)
        assertEquals(setOf("PASSWORD_ASSIGNMENT", SecretRules.MISSING_OR_BAD_MANIFEST), r.warns.map { it.ruleId }.toSet())
        assertEquals(ManifestState.MISSING, r.manifestState)
        // L0 runs only the baseline rules
        assertTrue(scan(pw, level = PrepLevel.L0).warns.isEmpty())
        // a manifest below the chosen level
        assertEquals(ManifestState.LEVEL_LOW, scan(manifest, level = PrepLevel.L2).manifestState)
    }

    @Test fun archiveRulesAndUnreadableZip() {
        val r = scan(manifest, "../evil.txt" to "x", ".git/config" to "x", "a/mapping.txt" to "x", ".env" to "x")
        assertEquals(setOf("UNSAFE_ARCHIVE_PATH", "VCS_DIRECTORY", "MAPPING_FILE_IN_ARCHIVE", "ENV_FILE"),
            r.blocks.map { it.ruleId }.toSet())
        assertTrue(r.blocksOf(BlockKind.CANNOT_SCAN).size == 2 && r.blocksOf(BlockKind.DATA_FILE).size == 1)
        val bad = File.createTempFile("bad", ".zip", ctx.cacheDir).apply { writeText("not a zip") }
        assertEquals(UploadRefusal.UNREADABLE, runBlocking { PrepScan.scan(ctx, Uri.fromFile(bad), PrepLevel.L1) }.refusal)
    }

    @Test fun secretAcrossAWindowBoundaryIsFoundOnce() {
        val pad = "x".repeat(64 * 1024 - 10) + "\n"
        val r = scan(manifest, "big.txt" to pad + "AKIAABCDEFGHIJKLMNOP\n")
        assertEquals(listOf(2), r.blocks.map { it.line })
    }

    @Test fun folderIsZippedWithoutExcludedFiles() {
        val tree = testTree(ctx, mapOf("src/Main.kt" to "fun main() {}", "build/out.txt" to "x", ".git/HEAD" to "ref",
            "logo.png" to "png"))
        val r = runBlocking { FolderZipper.zip(ctx, tree, PrepScan.rules(ctx)) }!!
        assertEquals(Triple("proj.zip", 1, 3), Triple(r.name, r.files, r.excluded))
        assertFalse(r.tooLarge)
        assertEquals(listOf("src/Main.kt"), ZipFile(r.file).use { z -> z.entries().toList().map { it.name } })
    }
}
