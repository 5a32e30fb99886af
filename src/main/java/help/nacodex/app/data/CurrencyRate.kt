package help.nacodex.app.data

import java.math.BigDecimal

/** One asset: currency, label, rate to USD, decimal places to display, and mint. */
data class CurrencyRate(
    val currency: PayCurrency,
    val label: String,
    val usdRate: BigDecimal,
    val displayDecimals: Int,
    val mint: String?,
)
