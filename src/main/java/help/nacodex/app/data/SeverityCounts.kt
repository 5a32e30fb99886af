/*
 * Holds one count per severity, read by field, by a Severity value through of, or summed as total.
 */
package help.nacodex.app.data

/** Per-severity counts. */
data class SeverityCounts(
    val critical: Int = 0,
    val high: Int = 0,
    val medium: Int = 0,
    val low: Int = 0,
    val info: Int = 0,
) {
    /**
     * The when has no else branch, so adding a Severity entry stops this compiling until a branch
     * is added.
     */
    fun of(s: Severity): Int = when (s) {
        Severity.CRITICAL -> critical
        Severity.HIGH -> high
        Severity.MEDIUM -> medium
        Severity.LOW -> low
        Severity.INFO -> info
    }

    val total: Int get() = critical + high + medium + low + info
}
