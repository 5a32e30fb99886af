package help.nacodex.app.data

import java.math.BigDecimal

/**
 * A priced quote, with per-currency lines and an optional discount.
 */
data class Quote(
    val totalCr: Long,
    val totalUsd: BigDecimal,
    val lines: List<CurrencyAmount>,
    val ratesAsOf: String,
    val intakeFormHash: String,
    val request: QuoteRequest,
    val fetchedAtMs: Long,
    val discount: QuoteDiscount? = null
) {
    // Detailed pricing for financial display.
    fun toDisplay(): PriceDisplay = PriceDisplay(totalUsd, totalCr, lines, ratesAsOf, fetchedAtMs, false)

    // Free only when a discount is attached and the credit total is zero.
    val isFree: Boolean get() = discount != null && totalCr == 0L
}
