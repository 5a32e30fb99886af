package help.nacodex.app.prep

import android.Manifest
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider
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
import org.robolectric.Robolectric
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
        val root = File(ctx.cacheDir, "tree/proj").apply { deleteRecursively() }
        File(root, "src").mkdirs(); File(root, "build").mkdirs(); File(root, ".git").mkdirs()
        File(root, "src/Main.kt").writeText("fun main() {}")
        File(root, "build/out.txt").writeText("x")
        File(root, ".git/HEAD").writeText("ref")
        File(root, "logo.png").writeText("png")
        DirProvider.base = root.parentFile!!
        Robolectric.buildContentProvider(DirProvider::class.java).create(ProviderInfo().apply {
            authority = AUTH; exported = true; grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS; writePermission = readPermission
        })
        val tree = DocumentsContract.buildTreeDocumentUri(AUTH, "proj")
        val r = runBlocking { FolderZipper.zip(ctx, tree, PrepScan.rules(ctx)) }!!
        assertEquals(Triple("proj.zip", 1, 3), Triple(r.name, r.files, r.excluded))
        assertFalse(r.tooLarge)
        assertEquals(listOf("src/Main.kt"), ZipFile(r.file).use { z -> z.entries().toList().map { it.name } })
        assertTrue(runBlocking { PrepScan.scan(ctx, Uri.fromFile(r.file), PrepLevel.L1) }.blocks.isEmpty())
    }

    /** Document tree over a folder of the test's: document ids are paths under [base]. */
    class DirProvider : DocumentsProvider() {
        companion object { lateinit var base: File }
        override fun onCreate() = true
        override fun queryRoots(projection: Array<out String>?): Cursor = MatrixCursor(projection ?: arrayOf())
        override fun isChildDocument(parentDocumentId: String, documentId: String) = documentId.startsWith("$parentDocumentId/")
        override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor =
            MatrixCursor(projection!!).apply { row(this, documentId, projection) }
        override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?): Cursor =
            MatrixCursor(projection!!).apply {
                File(base, parentDocumentId).list()!!.sorted().forEach { row(this, "$parentDocumentId/$it", projection) }
            }
        override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(base, documentId), ParcelFileDescriptor.MODE_READ_ONLY)

        private fun row(c: MatrixCursor, id: String, projection: Array<out String>) {
            val f = File(base, id)
            c.addRow(projection.map {
                when (it) {
                    Document.COLUMN_DOCUMENT_ID -> id
                    Document.COLUMN_DISPLAY_NAME -> f.name
                    Document.COLUMN_MIME_TYPE -> if (f.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream"
                    Document.COLUMN_SIZE -> f.length()
                    else -> null
                }
            })
        }
    }

    private companion object { const val AUTH = "help.nacodex.test.tree" }
}
