package help.nacodex.app.catalog

/**
 * One size tier: its id and label, the size caps (`maxKb`, `approxMaxLines`),
 * the ETA ranges in minutes and whether contributions in it require review.
 */
data class SizeTier(
    val id: String,
    val label: String,
    val maxKb: Long,
    val approxMaxLines: Long,
    val etaMinutes: Map<String, IntRange?>,
    val requiresReview: Boolean,
)
