package help.nacodex.app.prep

/**
 * Resource bounds and skip rules, read from the `scan` block of `secret_patterns.json`.
 * Defaults apply where a field or the whole block is absent. Files with one of the
 * `binaryExtensions` are skipped without reading.
 */
data class ScanLimits(
    val maxScanBytesPerFile: Int = 5 * 1024 * 1024,
    // Consecutive scan windows overlap by this much so a match isn't cut at a chunk boundary.
    val chunkOverlapBytes: Int = 8 * 1024,
    // Cap on the bytes scanned across a whole archive.
    val maxTotalScanBytes: Long = 200L * 1024 * 1024,
    val maxFilesPerArchive: Int = 20_000,
    val maxHitsPerFile: Int = 50,
    val binarySniffBytes: Int = 8 * 1024,
    val binaryExtensions: Set<String> = emptySet(),
)
