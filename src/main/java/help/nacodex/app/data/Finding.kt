/*
 * Immutable record of one reported issue, whose line number may be absent.
 */
package help.nacodex.app.data

data class Finding(
    val id: String,
    val severity: Severity,
    val category: String,
    val file: String,
    val line: Int?,
    val description: String,
    val remediation: String,
)
