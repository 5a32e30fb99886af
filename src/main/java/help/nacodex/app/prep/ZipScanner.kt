/*
 * Checks an uploaded zip against SecretRules in two passes from the same opener: CentralDirectory
 * supplies entry names and symlinks, then ZipInputStream streams each entry. For every entry,
 * path-level app checks and path or filename rules run first. Content rules then scan ISO-8859-1
 * text windows that carry an overlap, within a per-file and a total byte budget. Hits flow through
 * ZipScannerRecordHit into the block and warn lists, while the first manifest-named file is
 * buffered and parsed to set the manifest state. Corrupt or malformed archives give an empty
 * report, but a missing file is rethrown.
 */
package help.nacodex.app.prep

import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.ZipInputStream

/**
 * The local prep scan: the zip's entry names and text files against [rules], nothing
 * extracted to disk and no value kept. Two passes over the input: the central directory
 * (names, symlinks), then the entries themselves, read in overlapping windows.
 */
class ZipScanner(private val rules: SecretRules) {

    /** Not suspend: PrepScan runs it inside withContext(IO). [open] is called once per pass. */
    fun scan(open: () -> InputStream, level: PrepLevel): PrepReport = try {
        // A null result, meaning no readable central directory, also yields the empty report.
        scanZip(open, level) ?: PrepScan.emptyReport(rules, level)
    } catch (e: FileNotFoundException) {
        throw e
    } catch (_: IOException) {
        PrepScan.emptyReport(rules, level) // ZipException included: corrupt
    } catch (_: IllegalArgumentException) {
        PrepScan.emptyReport(rules, level) // malformed entry name
    }

    private fun scanZip(open: () -> InputStream, level: PrepLevel): PrepReport? {
        val cd = open().use { CentralDirectory.read(it) } ?: return null
        val limits = rules.limits
        val active = rules.activeAt(level)
        // App findings are capped at L2, so an L3 scan uses the L2 app rules.
        val appLevel = if (level == PrepLevel.L3) PrepLevel.L2 else level
        // Returns null for app rules above the capped level, and hit ignores null.
        fun app(id: String, path: String, line: Int? = null): PrepHit? = rules.app(id)
            .takeIf { it.level.ordinal <= appLevel.ordinal }
            ?.let { PrepHit(id, path, line, it.severity, null, it.description, "") }

        val blocks = ArrayList<PrepHit>()
        val warns = ArrayList<PrepHit>()
        // Passed to the recorder; its final value becomes suppressedHits, with null read as 0.
        val suppressed = AtomicReference<Int?>(0)
        val r = ZipScannerRecordHit(suppressed, blocks, warns)
        val count = rules.count
        var fileCount = 0; var total = 0L; var android = false
        var countedFiles = 0; var countedBytes = 0L; var countedAndroid = false
        var unscanned = 0; var budget = limits.maxTotalScanBytes
        var manifest: PrepManifest? = null; var state = ManifestState.MISSING
        // Decided from the central directory alone; when true, the second pass is skipped and
        // fileCount reports the directory's count.
        val sizeExceeded = cd.names.size > limits.maxFilesPerArchive
        val buf = ByteArray(WINDOW_BYTES)

        // Too many entries: refused as too large before anything is read.
        if (!sizeExceeded) ZipInputStream(open(), Charsets.ISO_8859_1).use { zin ->
            while (true) {
                val e = zin.nextEntry ?: break
                if (e.isDirectory) continue
                val name = e.name
                val fileName = name.substringAfterLast('/')
                val symlink = name in cd.symlinks
                // Matched case-insensitively at any depth; once state leaves MISSING, later files
                // with the same name are scanned as ordinary files.
                val isManifest = state == ManifestState.MISSING && fileName.equals(MANIFEST_NAME, true)
                var hits = 0
                // Counts hits per file; with maxHitsPerFile 3, the fourth hit onward is passed
                // with true.
                val hit = { h: PrepHit? -> if (h != null) r(h, hits++ >= limits.maxHitsPerFile) }

                if (unsafePath(name)) hit(app(SecretRules.UNSAFE_ARCHIVE_PATH, name))
                if (symlink) hit(app(SecretRules.SYMLINK_IN_ARCHIVE, name))
                if (fileName.equals(MAPPING_NAME, true)) hit(app(SecretRules.MAPPING_FILE_IN_ARCHIVE, name))
                // A rule without a pathFilter applies to every entry.
                val scoped = active.filter { it.pathFilter?.matcher(name)?.find() != false }
                for (rule in scoped) {
                    if (rule.kind == RuleKind.CONTENT) continue
                    // FILENAME rules see only the last path segment, other non-content rules the
                    // full path.
                    val target = if (rule.kind == RuleKind.FILENAME) fileName else name
                    if (rule.pattern.matcher(target).find()) {
                        hit(PrepHit(rule.id, name, null, rule.severity, rule.kind, rule.description, rule.action))
                    }
                }
                val content = scoped.filter { it.kind == RuleKind.CONTENT }

                // Read the whole entry (its size is known only then); scan its text part.
                var binary = symlink || fileName.substringAfterLast('.', "").lowercase() in limits.binaryExtensions
                // Symlinks and binary extensions are still read for their size but never scanned.
                var size = 0L; var scanned = 0L; var cut = false
                var carry = ""; var base = 0L; var lineBase = 1
                val reported = HashMap<SecretRule, Long>() // end offset of the rule's last hit
                val text = if (isManifest) StringBuilder() else null
                while (true) {
                    val n = fill(zin, buf)
                    if (n <= 0) break
                    size += n
                    if (binary) continue
                    // The NUL sniff runs before any byte of the file has been scanned; a hit turns
                    // the rest of the file into size-only reading.
                    if (scanned == 0L && (0 until minOf(n, limits.binarySniffBytes)).any { buf[it] == 0.toByte() }) {
                        binary = true; continue
                    }
                    // Limited by the chunk, the file's remaining allowance and the shared budget;
                    // with a 100 KiB file limit after one 64 KiB window, only 36 KiB are taken and
                    // cut is set.
                    val take = minOf(n.toLong(), limits.maxScanBytesPerFile - scanned, budget).toInt()
                    if (take < n) cut = true
                    // Nothing is scanned, but reading continues so the size stays exact.
                    if (take <= 0) continue
                    scanned += take; budget -= take
                    // One character per byte keeps base and the match offsets in byte units.
                    val chunk = String(buf, 0, take, Charsets.ISO_8859_1)
                    text?.append(chunk)
                    val window = carry + chunk
                    for (rule in content) {
                        val m = rule.pattern.matcher(window)
                        while (m.find()) {
                            // Already seen in the previous window's overlap.
                            if (m.end() <= carry.length || base + m.start() < (reported[rule] ?: 0L)) continue
                            reported[rule] = base + m.end()
                            // lineBase counts the newlines before this window, and the match adds
                            // those before its start.
                            val line = lineBase + window.substring(0, m.start()).count { it == '\n' }
                            // In the manifest, a content match is reported as the manifest-value
                            // app finding instead of the rule itself.
                            hit(if (isManifest) app(SecretRules.MANIFEST_CONTAINS_VALUE, name, line)
                                else PrepHit(rule.id, name, line, rule.severity, rule.kind, rule.description, rule.action))
                        }
                    }
                    // With an overlap of 256 and a 65536-character window, base advances by 65280
                    // and 256 characters carry over.
                    val keep = minOf(limits.chunkOverlapBytes, window.length)
                    lineBase += window.substring(0, window.length - keep).count { it == '\n' }
                    base += window.length - keep
                    carry = window.substring(window.length - keep)
                }
                // One unscanned-file finding per cut file, passed as not suppressed.
                if (cut) {
                    unscanned++
                    app(SecretRules.UNSCANNED_FILE, name)?.let { r(it, false) }
                }

                fileCount++; total += size
                val isAndroid = name.endsWith("AndroidManifest.xml")
                if (isAndroid) android = true
                // A file counts when the count rule gives no exclusion reason.
                if (count != null && count.reason(name, size, symlink) == null) {
                    countedFiles++; countedBytes += size
                    if (isAndroid) countedAndroid = true
                }

                if (text != null) {
                    manifest = try {
                        // Re-encoding as ISO-8859-1 recovers the original bytes, which are then
                        // decoded as UTF-8.
                        PrepManifest.parse(String(text.toString().toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8))
                    } catch (_: Exception) {
                        null
                    }
                    val m = manifest
                    state = when {
                        m == null -> ManifestState.UNREADABLE
                        // A manifest without a level, or with a level below the chosen one, counts
                        // as low.
                        m.level == null || m.level < level -> ManifestState.LEVEL_LOW
                        else -> ManifestState.OK
                    }
                }
            }
        }
        // Also reached when the second pass was skipped, since state is then still MISSING.
        if (state == ManifestState.MISSING || state == ManifestState.UNREADABLE) {
            app(SecretRules.MISSING_OR_BAD_MANIFEST, MANIFEST_NAME)?.let { r(it, false) }
        }

        return PrepReport(
            level = level, rulesVersion = rules.rulesVersion,
            blocks = blocks, warns = warns,
            fileCount = if (sizeExceeded) cd.names.size else fileCount,
            totalUnzippedBytes = total, androidDetected = android,
            manifest = manifest, manifestState = state,
            unscannedFiles = unscanned, suppressedHits = suppressed.get() ?: 0,
            sizeExceeded = sizeExceeded, corrupt = false,
            countRule = count?.ruleId ?: "",
            countedBytes = countedBytes, countedFiles = countedFiles, countedAndroid = countedAndroid,
        )
    }

    internal companion object {
        /** The prep manifest the guide has the AI write at the root of the prep copy. */
        const val MANIFEST_NAME = "nacodex_prep_manifest.json"

        /** The Proguard/R8 mapping file name. */
        const val MAPPING_NAME = "mapping.txt"

        private const val WINDOW_BYTES = 64 * 1024

        /** Blocks go to [blocks], warnings to [warns]; a repeat of a per-file app finding
         *  (no rule kind, no line) is merged into the first one as a file count. */
        fun scanAdd(blocks: ArrayList<PrepHit>, warns: ArrayList<PrepHit>, hit: PrepHit) {
            // Only hits without a kind or a line are merged; two such hits with the same rule id
            // become one entry whose count is one higher.
            val list = if (hit.severity == HitSeverity.BLOCK) blocks else warns
            val i = if (hit.kind == null && hit.line == null)
                list.indexOfFirst { it.ruleId == hit.ruleId && it.kind == null && it.line == null } else -1
            if (i >= 0) list[i] = list[i].copy(count = list[i].count + 1) else list.add(hit)
        }

        /** Empty, absolute, backslash, control-character or empty/"."/".." segment paths. */
        private fun unsafePath(name: String): Boolean =
            name.isEmpty() || name.startsWith("/") || name.contains('\\') ||
                name.any { it.code < 0x20 || it.code == 0x7F } ||
                name.split('/').any { it.isEmpty() || it == "." || it == ".." }

        /**
         * Reads until the buffer is full or the stream ends, so every window except the last is a
         * full 64 KiB.
         */
        private fun fill(input: InputStream, buf: ByteArray): Int {
            var n = 0
            while (n < buf.size) {
                val k = input.read(buf, n, buf.size - n)
                if (k < 0) break
                n += k
            }
            return n
        }
    }
}
