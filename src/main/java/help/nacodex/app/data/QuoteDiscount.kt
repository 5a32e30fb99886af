package help.nacodex.app.data

import java.math.BigDecimal

/**
 * The discount part of a quote: the code, its percentage and the list price in USD.
 */
data class QuoteDiscount(
    val code: String,
    val pct: Int,
    val listUsd: BigDecimal?
)
