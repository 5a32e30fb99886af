package help.nacodex.app.prep

import java.io.InputStream

/**
 * Central-directory reader for the install prep: entry names and
 * symlinks, read from the last 8 MiB of the input. Memory stays bounded
 * regardless of input size. Nothing is decompressed here.
 */
class CentralDirectory(
    /** Raw entry names as stored in the archive (never normalized). */
    val names: List<String>,
    /** Names of entries stored as symlinks (unix mode S_IFLNK). */
    val symlinks: List<String>,
) {
    companion object {
        // Only the last TAIL_BYTES of the input are kept, in a ring buffer
        // filled in 64 KiB chunks.
        private const val TAIL_BYTES = 8 * 1024 * 1024
        private const val EOCD_SIG = 0x06054b50
        private const val CDH_SIG = 0x02014b50

        /** null = no end record, ZIP64, or malformed central directory. */
        fun read(input: InputStream): CentralDirectory? {
            val ring = ByteArray(TAIL_BYTES)
            val chunk = ByteArray(64 * 1024)
            var total = 0L
            var pos = 0
            while (true) {
                val n = input.read(chunk)
                if (n < 0) break
                var off = 0
                while (off < n) {
                    val take = minOf(n - off, TAIL_BYTES - pos)
                    System.arraycopy(chunk, off, ring, pos, take)
                    pos = (pos + take) % TAIL_BYTES
                    off += take
                }
                total += n
            }
            // ring → linear tail
            val tail = ByteArray(minOf(total, TAIL_BYTES.toLong()).toInt())
            if (total <= TAIL_BYTES) {
                System.arraycopy(ring, 0, tail, 0, tail.size)
            } else {
                val head = TAIL_BYTES - pos // oldest part starts at pos
                System.arraycopy(ring, pos, tail, 0, head)
                System.arraycopy(ring, 0, tail, head, pos)
            }
            // end record search: 22-byte record plus at most a 65535-byte comment
            var eocd = -1
            for (i in tail.size - 22 downTo maxOf(0, tail.size - (0xFFFF + 22))) {
                if (u32(tail, i) == EOCD_SIG.toLong()) { eocd = i; break }
            }
            if (eocd < 0) return null
            val entryCount = u16(tail, eocd + 10)
            val cdSize = u32(tail, eocd + 12)
            if (entryCount == 0xFFFF || cdSize == 0xFFFFFFFFL) return null // ZIP64 is not supported
            var entryPos = eocd - cdSize.toInt()
            if (entryPos < 0) return null
            val names = ArrayList<String>(entryCount)
            val links = ArrayList<String>()
            repeat(entryCount) {
                if (entryPos + 46 > tail.size || u32(tail, entryPos) != CDH_SIG.toLong()) return null
                val madeBy = u16(tail, entryPos + 4)
                val flags = u16(tail, entryPos + 8)
                val nameLen = u16(tail, entryPos + 28)
                val extraLen = u16(tail, entryPos + 30)
                val commentLen = u16(tail, entryPos + 32)
                val externalAttr = u32(tail, entryPos + 38)
                if (entryPos + 46 + nameLen > tail.size) return null
                val charset = if ((flags and 0x800) != 0) Charsets.UTF_8 else Charsets.ISO_8859_1
                val name = String(tail, entryPos + 46, nameLen, charset)
                names.add(name)
                if ((madeBy ushr 8) == 3 && ((externalAttr ushr 16) and 0xF000).toInt() == 0xA000) {
                    links.add(name) // unix S_IFLNK
                }
                entryPos += 46 + nameLen + extraLen + commentLen
            }
            return CentralDirectory(names, links)
        }

        private fun u16(b: ByteArray, i: Int) =
            (b[i].toInt() and 0xFF) or ((b[i + 1].toInt() and 0xFF) shl 8)

        private fun u32(b: ByteArray, i: Int): Long =
            (b[i].toLong() and 0xFF) or
                ((b[i + 1].toLong() and 0xFF) shl 8) or
                ((b[i + 2].toLong() and 0xFF) shl 16) or
                ((b[i + 3].toLong() and 0xFF) shl 24)
    }
}
