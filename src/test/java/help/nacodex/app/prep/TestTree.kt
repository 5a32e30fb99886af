package help.nacodex.app.prep

import android.Manifest
import android.content.Context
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
import org.robolectric.Robolectric

/** A folder as the document tree would hand it over (test helper): [files] are relative paths and their text. */
fun testTree(ctx: Context, files: Map<String, String>): Uri {
    val root = File(ctx.cacheDir, "tree/proj").apply { deleteRecursively() }
    files.forEach { (path, text) -> File(root, path).apply { parentFile!!.mkdirs() }.writeText(text) }
    File(root, "empty").mkdirs()
    DirProvider.base = root.parentFile!!
    Robolectric.buildContentProvider(DirProvider::class.java).create(ProviderInfo().apply {
        authority = DirProvider.AUTH; exported = true; grantUriPermissions = true
        readPermission = Manifest.permission.MANAGE_DOCUMENTS; writePermission = readPermission
    })
    return DocumentsContract.buildTreeDocumentUri(DirProvider.AUTH, "proj")
}

/** Document tree over a folder of the test's: document ids are paths under [base]. */
class DirProvider : DocumentsProvider() {
    companion object {
        const val AUTH = "help.nacodex.test.tree"
        lateinit var base: File
    }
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
