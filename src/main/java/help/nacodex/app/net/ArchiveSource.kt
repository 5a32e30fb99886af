package help.nacodex.app.net

import java.io.FileNotFoundException
import java.io.InputStream

/**
 * Where an uploaded source archive's bytes come from.
 */
interface ArchiveSource {
    val fileName: String
    val sizeBytes: Long

    @Throws(FileNotFoundException::class)
    fun open(): InputStream
}
