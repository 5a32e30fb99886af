package help.nacodex.app.catalog

/**
 * Riferimenti al catalogo prodotti di nacodex.
 * Tipi PURI: niente Android né serializzazione, testabili.
 */
data class CatalogProduct(
    val id: String,
    val title: String,
    val short: String,
    val description: String,
    val kind: String,                 // es. "code"
    val core: Boolean,
    val composedOf: List<String>,     // non vuoto → non è un'area di codice
    val bridgeCategories: List<String>,
    val bridgeDomains: List<String>,
) {
    val isCodeArea get() = kind == "code" && composedOf.isEmpty()
}
