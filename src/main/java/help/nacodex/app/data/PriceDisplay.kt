package help.nacodex.app.data

import java.math.BigDecimal

/**
 * An already-converted display price.
 */
data class PriceDisplay(
    val usd: BigDecimal,
    val credits: Long,
    val lines: List<CurrencyAmount>,
    val ratesAsOf: String,
    /** When the quote was fetched (epoch millis). */
    val fetchedAtMs: Long,
    /** True when this is an estimate rather than a live quote. */
    val isEstimate: Boolean,
) {
    fun line(c: PayCurrency): CurrencyAmount? = lines.firstOrNull { it.currency == c }

    /** A live quote goes stale once older than [STALE_AFTER_MS]; an estimate always counts as stale. */
    fun isStale(nowMs: Long = System.currentTimeMillis()): Boolean =
        isEstimate || fetchedAtMs <= 0L || nowMs - fetchedAtMs > STALE_AFTER_MS

    companion object {
        /** 1 hour. */
        const val STALE_AFTER_MS = 60L * 60 * 1000
    }
}
