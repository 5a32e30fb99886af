package help.nacodex.app.data

/**
 * A quote for a repository: its size, file counts, size tier, an optional preview quote,
 * and the verify path and token.
 */
data class RepoQuote(
    val source: RepoSource,
    val url: String,
    val sizeBytes: Long,
    val fileCount: Int,
    val excludedCount: Int,
    val sizeTier: String,
    /** Preview quote; may be absent. */
    val quote: Quote?,
    val verifyPath: String,
    val verifyToken: String,
    /** Whether an Android project was detected. */
    val androidDetected: Boolean = false
)
