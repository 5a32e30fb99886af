package help.nacodex.app.catalog

/**
 * References to the nacodex product catalog.
 * PURE types: no Android or serialization, testable.
 */
data class CatalogProduct(
    val id: String,
    val title: String,
    val short: String,
    val description: String,
    val kind: String,                 // e.g. "code"
    val core: Boolean,
    val composedOf: List<String>,     // not empty → not a code area
    val bridgeCategories: List<String>,
    val bridgeDomains: List<String>,
) {
    val isCodeArea get() = kind == "code" && composedOf.isEmpty()
}
