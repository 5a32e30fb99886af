/*
 * Pairs an amount with its currency's label, USD rate, display decimals and optional mint.
 */
package help.nacodex.app.data

import java.math.BigDecimal

data class CurrencyAmount(
    val currency: PayCurrency,
    val label: String,
    val amount: BigDecimal,
    val displayDecimals: Int,
    val usdRate: BigDecimal,
    val mint: String?,
)
