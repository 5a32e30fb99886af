/*
 * Loads the text of a file picked in the contribute screen, capping how many bytes are held in
 * memory.
 */
package help.nacodex.app.screens

import android.net.Uri
import help.nacodex.app.flow.ContributeFlow
import java.io.ByteArrayOutputStream

/**
 * Reads one picked file as UTF-8 text. Reading stops once more than
 * 1,000,000 bytes have been collected; such a file yields null, as does
 * a file that cannot be opened or read.
 */
@Suppress("SwallowedException") // an unreadable file simply yields null
internal fun readPickedText(activity: ContributeActivity, uri: Uri): String? =
    try {
        // If the resolver gives no stream, the whole expression is null.
        activity.contentResolver.openInputStream(uri)?.use { stream ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(64 * 1024)
            // The loop stops once the count passes the limit. A file of exactly 1,000,000 bytes
            // hits end of stream and is kept. With full 64 KiB reads, 15 reads give 983,040 bytes,
            // and a 16th gives 1,048,576, so a bigger file stops there.
            while (out.size() <= ContributeFlow.MAX_FILE_BYTES) {
                val n = stream.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
            }
            if (out.size() > ContributeFlow.MAX_FILE_BYTES) {
                null
            } else {
                out.toByteArray().toString(Charsets.UTF_8)
            }
        }
    } catch (e: Exception) {
        null
    }
