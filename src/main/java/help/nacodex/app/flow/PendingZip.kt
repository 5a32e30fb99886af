/*
 * Keeps zip archives waiting for import in a "pending" folder under the app's files directory, one
 * file per id. copy streams a content Uri into a ".part" file and renames it into place only if it
 * stays within the byte limit. adopt puts an existing file under a new id. fileOf accepts only
 * file Uris that point straight into that folder, and delete, deleteUri and sweep remove what is
 * no longer needed.
 */
package help.nacodex.app.flow

import android.content.Context
import android.net.Uri
import android.system.Os
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Zip files waiting for import, kept in the app's internal storage
object PendingZip {

    private const val DIR = "pending"
    private const val PART = ".part"
    private const val TAG = "NxPending"

    /**
     * Result of copy: Ok carries the final file Uri and its length, while TooLarge and Failed
     * leave no file behind.
     */
    sealed class Copy {
        data class Ok(val uri: Uri, val bytes: Long) : Copy()
        object TooLarge : Copy()
        object Failed : Copy()
    }

    fun dir(ctx: Context): File = File(ctx.applicationContext.filesDir, DIR)

    fun file(ctx: Context, id: String): File = File(dir(ctx), "$id.zip")

    fun newFlowId(): String = "flow-${UUID.randomUUID()}"

    fun fileOf(ctx: Context, uri: Uri?): File? {
        if (uri == null || !"file".equals(uri.scheme, ignoreCase = true)) return null
        val path = uri.path ?: return null
        val f = File(path)
        // Canonical paths resolve ".." and links, so a Uri whose parent resolves anywhere else is
        // rejected.
        if (f.parentFile?.canonicalPath != dir(ctx).canonicalPath) return null
        if (!f.name.endsWith(".zip")) return null
        return f
    }

    fun isPending(ctx: Context, uri: Uri?): Boolean = fileOf(ctx, uri) != null

    // The limit is checked against the bytes actually read, not OpenableColumns.SIZE
    suspend fun copy(ctx: Context, src: Uri, id: String, maxBytes: Long): Copy =
        withContext(Dispatchers.IO) {
            val d = dir(ctx).apply { mkdirs() }
            val out = file(ctx, id)
            // The ".zip" name only appears after a complete copy, and sweep removes stale ".part"
            // files.
            val tmp = File(d, "$id.zip$PART")
            try {
                val stream = ctx.contentResolver.openInputStream(src) ?: return@withContext Copy.Failed
                var total = 0L
                stream.use { input ->
                    FileOutputStream(tmp).use { output ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            total += n
                            // The loop stops as soon as the total passes the limit, before that
                            // chunk is written. For example, with maxBytes 100 and two 64-byte
                            // reads, the total reaches 128 and only the first 64 bytes are
                            // written.
                            if (total > maxBytes) break
                            output.write(buf, 0, n)
                        }
                    }
                }
                if (total > maxBytes) {
                    tmp.delete()
                    return@withContext Copy.TooLarge
                }
                // Any earlier file with the same id is replaced.
                if (out.exists()) out.delete()
                if (!tmp.renameTo(out)) {
                    tmp.delete()
                    return@withContext Copy.Failed
                }
                Copy.Ok(Uri.fromFile(out), out.length())
            } catch (e: Exception) {
                Log.w(TAG, "copy failed: ${e.javaClass.simpleName}")
                tmp.delete()
                Copy.Failed
            }
        }

    // A hard link, without reading the bytes; if that fails, the file is copied
    fun adopt(ctx: Context, src: File, draftId: String): Uri? {
        val out = file(ctx, draftId)
        return try {
            if (out.exists()) out.delete()
            try {
                // If linking throws, copyTo writes a full copy instead and overwrites out.
                Os.link(src.absolutePath, out.absolutePath)
            } catch (e: Exception) {
                src.copyTo(out, overwrite = true)
            }
            // The result is null if neither step produced a regular file.
            if (out.isFile) Uri.fromFile(out) else null
        } catch (e: Exception) {
            Log.w(TAG, "adopt failed: ${e.javaClass.simpleName}")
            out.delete()
            null
        }
    }

    fun delete(ctx: Context, id: String) {
        file(ctx, id).delete()
    }

    fun deleteUri(ctx: Context, uri: Uri?) {
        fileOf(ctx, uri)?.delete()
    }

    // Files older than a minute: .part files, non-zip files and zips not in keep are deleted
    fun sweep(ctx: Context, keep: Set<String>) {
        // Files changed within the last 60 seconds are skipped, so a copy still being written is
        // left alone.
        val cutoff = System.currentTimeMillis() - 60_000
        dir(ctx).listFiles()?.forEach { f ->
            if (f.lastModified() > cutoff) return@forEach
            val name = f.name
            // For example, "abc.zip" stays when "abc" is in keep, while "abc.zip.part" or
            // "notes.txt" is deleted once it is old enough.
            val orphan = name.endsWith(PART) ||
                !name.endsWith(".zip") || name.removeSuffix(".zip") !in keep
            if (orphan) f.delete()
        }
    }
}
