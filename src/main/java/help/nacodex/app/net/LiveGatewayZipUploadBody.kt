/*
 * Streams a zip archive as an OkHttp request body, copying it into the sink in 64 KiB chunks and
 * reporting bytes sent against the archive's declared size.
 */
package help.nacodex.app.net

import java.io.IOException
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

class LiveGatewayZipUploadBody internal constructor(
    internal val archive: ArchiveSource,
    internal val onProgress: (Long, Long) -> Unit,
) : RequestBody() {
    override fun contentType(): MediaType = LiveGateway.ZIP
    override fun contentLength() = archive.sizeBytes

    override fun writeTo(sink: BufferedSink) {
        // A SecurityException on open is rethrown as an IOException, so the upload fails like any
        // other I/O error.
        val source = try {
            archive.open()
        } catch (e: SecurityException) {
            throw IOException("archive", e)
        }
        source.use { input ->
            val buffer = ByteArray(64 * 1024)
            var sent = 0L
            val total = archive.sizeBytes
            // Each writeTo call reopens the archive and reports from zero, including a retried
            // write.
            onProgress(sent, total)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                sink.write(buffer, 0, read)
                sent += read
                onProgress(sent, total)
            }
        }
    }
}
