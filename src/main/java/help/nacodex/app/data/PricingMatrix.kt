/*
 * Bundles pricing option lists, per-currency rates and credit settings into one timestamped
 * snapshot.
 */
package help.nacodex.app.data

/** Snapshot of pricing and rates. */
data class PricingMatrix(
    val categories: List<Labelled>,
    val depths: List<Labelled>,
    val domains: List<Labelled>,
    val products: List<Labelled>,
    val currencies: List<CurrencyRate>,
    val ratesAsOf: String,
    val creditsPerUsd: Int,
    val minBillableCr: Int,
    val codexVersion: String,
    val fetchedAtMs: Long,
) {
    /**
     * The first matching rate wins, and the result is null when the currency is absent.
     */
    fun currency(c: PayCurrency): CurrencyRate? = currencies.firstOrNull { it.currency == c }
}
