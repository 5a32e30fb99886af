/*
 * Walks a document tree with DocumentsContract queries on the IO dispatcher and streams each kept
 * file into a new zip under a fresh pending flow id. Excluded folders and files are counted, and a
 * running byte total is checked against the catalog's upload ceiling. A failed listing or any
 * exception deletes the partial file and returns null. An empty or oversized result also deletes
 * the file but still returns a Result, so the caller can tell the two cases apart.
 */
package help.nacodex.app.prep

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import help.nacodex.app.catalog.AuditCatalog
import help.nacodex.app.flow.PendingZip
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Zips a folder picked through the document tree into the pending folder. Entries the
 * count rule leaves out (build and vendored dirs, nested archives, binaries, big files)
 * are skipped; past the upload ceiling it stops and keeps nothing.
 */
object FolderZipper {
    /**
     * When tooLarge is set or files is 0, file points to an already deleted path.
     */
    data class Result(val file: File, val name: String, val files: Int, val excluded: Int, val tooLarge: Boolean)

    /** null = the tree could not be read. */
    suspend fun zip(ctx: Context, tree: Uri, rules: SecretRules): Result? = withContext(Dispatchers.IO) {
        val cr = ctx.contentResolver
        val rootId = DocumentsContract.getTreeDocumentId(tree)
        /**
         * Falls back to "folder" when the root's display name cannot be read.
         */
        val rootName = cr.query(DocumentsContract.buildDocumentUriUsingTree(tree, rootId),
            arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null } ?: "folder"
        val max = UploadLimits.maxBytes(AuditCatalog.load(ctx))
        /**
         * Each call writes to a new flow id, so an earlier pending zip is not overwritten.
         */
        val out = PendingZip.file(ctx, PendingZip.newFlowId()).apply { parentFile?.mkdirs() }
        var files = 0; var excluded = 0; var bytes = 0L; var tooLarge = false
        val buf = ByteArray(64 * 1024)
        val cols = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_SIZE,
        )
        try {
            ZipOutputStream(FileOutputStream(out)).use { zip ->
                fun walk(parentId: String, prefix: String) {
                    val kids = ArrayList<Array<String?>>()
                    // A null listing throws, which reaches the outer catch, so one unreadable
                    // folder fails the whole zip.
                    cr.query(DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId), cols, null, null)
                        ?.use { c -> while (c.moveToNext()) kids += Array(4) { c.getString(it) } }
                        ?: throw java.io.IOException("no listing")
                    // Destructures the four columns in the order of cols.
                    for ((id, name, mime, size) in kids) {
                        // After the ceiling is hit, the remaining entries are skipped, but the
                        // walk still lists the folders it has already entered.
                        if (tooLarge || id == null || name == null) continue
                        val path = prefix + name
                        if (mime == DocumentsContract.Document.MIME_TYPE_DIR) {
                            // The VCS folder and the count rule's build/vendored folders stay out whole.
                            if (name == ".git" || rules.count?.dirs?.contains(name) == true) excluded++
                            else walk(id, "$path/")
                            continue
                        }
                        // A missing or non-numeric size is passed to the count rule as 0.
                        if (rules.count?.reason(path, size?.toLongOrNull() ?: 0L, false) != null) { excluded++; continue }
                        zip.putNextEntry(ZipEntry(path))
                        cr.openInputStream(DocumentsContract.buildDocumentUriUsingTree(tree, id))?.use { input ->
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                bytes += n
                                // The total counts uncompressed bytes across all files, and the
                                // chunk that crosses the ceiling is not written; with a maximum of
                                // 100 and 60 written, a read of 50 gives 110 and stops.
                                if (bytes > max) { tooLarge = true; break }
                                zip.write(buf, 0, n)
                            }
                        }
                        // The entry is closed even when cut short, before the whole result is
                        // discarded.
                        zip.closeEntry()
                        files++
                    }
                }
                walk(rootId, "")
            }
        } catch (e: Exception) {
            out.delete()
            return@withContext null
        }
        if (tooLarge || files == 0) out.delete()
        Result(out, "$rootName.zip", files, excluded, tooLarge)
    }
}
