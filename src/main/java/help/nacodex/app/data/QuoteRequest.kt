package help.nacodex.app.data

/** Parameters that went into the quote request. */
data class QuoteRequest(
    val product: String,
    val depth: String,
    val domains: List<String>,
    val categories: List<String>,
    val sizeKb: Long,
    val areas: List<String>,
    val effort: String
)
