package help.nacodex.app.data

import java.math.BigDecimal

/** Один актив: валюта, назва, курс до USD, кількість знаків після крапки для показу та mint. */
data class CurrencyRate(
    val currency: PayCurrency,
    val label: String,
    val usdRate: BigDecimal,
    val displayDecimals: Int,
    val mint: String?,
)
