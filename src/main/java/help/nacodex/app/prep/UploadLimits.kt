package help.nacodex.app.prep

import help.nacodex.app.catalog.AuditCatalog

/**
 * The upload size ceiling: the catalog's top tier when a catalog is available,
 * otherwise the constants below.
 */
object UploadLimits {
    /** Fallback ceiling when no catalog is available. */
    const val MAX_KB: Long = 20000L
    const val MAX_BYTES: Long = 20480000L

    /** Human label for the fallback ceiling. */
    const val MAX_LABEL: String = "20 MB"

    /** Largest positive tier `maxKb` in the catalog, in bytes, or [MAX_KB] in bytes
     *  when there is no catalog or no such tier. */
    fun maxBytes(catalog: AuditCatalog?): Long {
        val kb = catalog?.tiers?.maxOfOrNull { it.maxKb }?.takeIf { it > 0 } ?: MAX_KB
        return kb * 1024
    }

    /**
     * True when the archive is too large to submit. With a count rule active, the audited
     * bytes are checked against [max] and the archive itself may be up to ten times
     * [MAX_BYTES]; otherwise the zip and its unzipped total must both fit under [max].
     */
    fun tooLarge(zipBytes: Long, r: PrepReport, max: Long = MAX_BYTES): Boolean =
        if (r.countRule.isNotEmpty()) {
            zipBytes > MAX_BYTES * 10 || r.auditedBytes > max
        } else {
            tooLarge(zipBytes, r.totalUnzippedBytes, max)
        }

    fun tooLarge(zipBytes: Long, unzippedBytes: Long, max: Long = MAX_BYTES): Boolean =
        zipBytes > max || unzippedBytes > max
}
