package help.nacodex.app.data

/**
 * One completed order row of the History tab and the Orders tab.
 *
 * @property usd The order's amount in USD, or null when not known.
 * @property areas The order's areas.
 * @property depth The order's depth.
 * @property privateRepo Whether the order targets a private repository.
 */
data class AdminHistoryOrder(
    val id: String,
    val status: String,
    val wallet: String,
    val createdAtMs: Long?,
    val finishedAtMs: Long?,
    val usd: Double?,
    val areas: List<String>,
    val depth: String,
    val repo: String?,
    val privateRepo: Boolean,
    val verdict: String?,
    val score: Int?,
    val by: String?,
)
