/*
 * Downloads a release's APK from the update base URL into cacheDir/apk, hashing each chunk with
 * SHA-256 and reporting progress as it goes. NxUpdate.verify then checks the file, byte count and
 * hex digest. Only when verify returns null is a FileProvider content URI wrapped in an
 * ACTION_VIEW intent for the installer. Every failure path deletes the partial file and returns
 * Outcome.Failed.
 */
package help.nacodex.app.update

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request

/**
 * Streams the APK into a private cache dir, hashing it on the fly, then has it
 * verified before handing it to the system installer through a [FileProvider]
 * content URI.
 */
internal class NxUpdateDownloadApk(
    private val r: NxUpdate.Release,
    private val ctx: Context,
    private val progress: (Long, Long) -> Unit,
) : suspend (CoroutineScope) -> NxUpdate.Outcome {

    override suspend fun invoke(scope: CoroutineScope): NxUpdate.Outcome {
        val url = NxUpdate.base() + r.apk
        // The URL is checked before any file work, so a refused URL leaves the cache as it was.
        if (!NxUpdate.allowed(url)) return NxUpdate.Outcome.Failed(NxUpdate.Failure.NOT_ALLOWED_URL)

        val dir = File(ctx.cacheDir, "apk").apply {
            mkdirs()
            // Earlier downloads are deleted before the new file is written.
            listFiles()?.forEach { it.delete() }
        }
        val out = File(dir, "Nacodex-${r.code}.apk")
        val md = MessageDigest.getInstance("SHA-256")
        var read = 0L
        try {
            NxUpdate.client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (resp.code != 200) throw IOException("http ${resp.code}")
                (resp.body?.byteStream() ?: throw IOException("no body")).use { src ->
                    FileOutputStream(out).use { dst ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = src.read(buf)
                            if (n < 0) break
                            read += n
                            // Refuse to write more than the release declares
                            if (read > r.size) throw NxUpdate.SizeExceeded()
                            // Writing and hashing happen only after the size check, so no chunk
                            // past r.size reaches disk. For example, with r.size 100 and two
                            // 64-byte chunks, read reaches 128 on the second chunk and it is
                            // refused unwritten.
                            dst.write(buf, 0, n)
                            md.update(buf, 0, n)
                            progress(read, r.size)
                        }
                    }
                }
            }
        } catch (_: NxUpdate.SizeExceeded) {
            out.delete()
            return NxUpdate.Outcome.Failed(NxUpdate.Failure.SIZE)
        } catch (e: Exception) {
            // Only the exception's class name is logged, never its message.
            Log.w("NxUpdate", "download failed: ${e.javaClass.simpleName}")
            out.delete()
            return NxUpdate.Outcome.Failed(NxUpdate.Failure.NETWORK)
        }

        // The digest is turned into lowercase hex, two digits per byte, and that string is what
        // verify compares.
        val digest = md.digest().joinToString("", transform = NxUpdateDownloadApkHexByte)
        NxUpdate.verify(ctx, out, r, read, digest)?.let { f ->
            Log.w("NxUpdate", "update b${r.code} refused: $f")
            out.delete()
            return NxUpdate.Outcome.Failed(f)
        }
        Log.i("NxUpdate", "update b${r.code} verified ($read B), installer handed the file")

        // The authority must match the provider declared as the package name plus ".files". The
        // read-grant flag is what lets the installer open this private file.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", out)
        return NxUpdate.Outcome.Ready(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, NxUpdate.APK_MIME)
                .addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_ACTIVITY_NEW_TASK,
                ),
        )
    }
}
