/*
 * Parses the bundled JSON catalog once per process and answers lookups over it. `load` reads the
 * asset through the application context, decodes it, passes the JSONObject to `parse`, and stores
 * the result in a volatile field guarded by double-checked locking, so later calls return the same
 * instance. `parse` turns each JSON array into lists of data objects, skips entries that are not
 * objects and strings that are blank, and fills missing scalars with defaults. The instance
 * members then search those lists for products, depths, the default depth, the size tier for a
 * size in KB, and whether a credit total is at the order minimum.
 */
package help.nacodex.app.catalog

import android.content.Context

/**
 * The audit product catalog parsed from the bundled `audit_catalog.json`:
 * products, presets, depths, size tiers and their ETA bands.
 */
class AuditCatalog(
    val version: String,
    val products: List<CatalogProduct>,
    val depths: List<DepthOption>,
    val tiers: List<SizeTier>,
    val presets: List<CatalogPreset>,
    /** JSON `size_conversion.lines_per_kb`. */
    val linesPerKb: Int,
    /** JSON `submission_inputs.limits.max_unzipped_kb`. */
    val maxUnzippedKb: Long,
    /** Minimum order/cart credits (JSON root `order_minimum_cr`). */
    val minOrderCr: Long = 500,
) {
    /** Cart credits are present but no more than the order minimum. */
    fun atMinimum(credits: Long): Boolean = credits in 1..minOrderCr

    /**
     * Returns the earliest product in JSON order whose id matches, or null if none match.
     */
    fun product(id: String): CatalogProduct? = products.firstOrNull { it.id == id }

    /** The composed code areas (from the `full` product's composed_of). */
    val codeAreaIds: List<String> get() = product(FULL)?.composedOf.orEmpty()

    /** Enabled depths, default first. */
    val enabledDepths: List<DepthOption>
        get() = depths.filter { it.enabled }.sortedByDescending { it.isDefault }

    /**
     * Falls back to the first depth even if it is disabled; when the depths list is empty,
     * `first()` throws NoSuchElementException.
     */
    val defaultDepth: DepthOption
        get() = enabledDepths.firstOrNull() ?: depths.first()

    /**
     * Searches all depths, disabled ones included, unlike `enabledDepths`.
     */
    fun depth(id: String): DepthOption? = depths.firstOrNull { it.id == id }

    /**
     * Sorts on every call and picks the smallest tier that fits: with tiers of 100 and 500 KB, a
     * size of 120 gives the 500 tier and 600 gives null. A tier missing `max_kb` parses as 0, so
     * it only matches sizes of 0 or below.
     */
    fun tierFor(sizeKb: Long): SizeTier? =
        tiers.sortedBy { it.maxKb }.firstOrNull { sizeKb <= it.maxKb }

    companion object {
        const val ASSET = "audit_catalog.json"
        const val FULL = "full"
        const val AI_CONFIG = "ai_config"

        @Volatile private var cached: AuditCatalog? = null

        /**
         * The first read skips locking once `cached` is set; the second read inside `synchronized`
         * keeps two threads from both parsing the asset. `use` closes the asset stream after
         * parsing.
         */
        fun load(ctx: Context): AuditCatalog =
            cached ?: synchronized(this) {
                cached ?: ctx.applicationContext.assets.open(ASSET).use {
                    parse(org.json.JSONObject(it.readBytes().decodeToString()))
                }.also { cached = it }
            }

        /**
         * Any product, depth, tier or preset without an `id` makes `getString` throw
         * JSONException, which aborts the whole parse.
         */
        fun parse(root: org.json.JSONObject): AuditCatalog {
            fun arr(name: String) = root.optJSONArray(name)
            fun objects(a: org.json.JSONArray?): List<org.json.JSONObject> =
                a?.let { Array(it.length()) { i -> it.optJSONObject(i) }.filterNotNull().toList() }
                    .orEmpty()

            // Entries that are missing, non-string or blank are dropped rather than kept as empty
            // strings.
            fun strings(a: org.json.JSONArray?): List<String> =
                a?.let { Array(it.length()) { i -> it.optString(i, "").takeIf(String::isNotBlank) }
                    .filterNotNull() }.orEmpty()

            val products = objects(arr("products")).map {
                CatalogProduct(
                    id = it.getString("id"),
                    title = it.optString("title"),
                    short = it.optString("short"),
                    description = it.optString("description"),
                    kind = it.optString("kind", "code"),
                    core = it.optBoolean("core", false),
                    composedOf = strings(it.optJSONArray("composed_of")),
                    bridgeCategories = strings(it.optJSONArray("bridge_categories")),
                    bridgeDomains = strings(it.optJSONArray("bridge_domains")),
                )
            }
            val depths = objects(arr("depth_options")).map {
                DepthOption(
                    id = it.getString("id"),
                    label = it.optString("label"),
                    effort = it.optString("effort", "medium"),
                    beDepth = it.optString("maps_to_be_depth", "standard"),
                    isDefault = it.optBoolean("default", false),
                    enabled = it.optBoolean("enabled", true),
                    desc = it.optString("desc"),
                )
            }
            val tiers = objects(arr("tiers")).map {
                val eta = it.optJSONObject("eta_minutes")
                // An array such as [10, 30] gives 10..30 and any extra elements are ignored. A
                // missing array or one shorter than two gives null.
                fun range(key: String): IntRange? {
                    val a = eta?.optJSONArray(key) ?: return null
                    return if (a.length() >= 2) a.optInt(0)..a.optInt(1) else null
                }
                SizeTier(
                    id = it.getString("id"),
                    label = it.optString("label"),
                    maxKb = it.optLong("max_kb", 0),
                    approxMaxLines = it.optLong("approx_max_lines", 0),
                    etaMinutes = mapOf("medium" to range("medium"), "high" to range("high")),
                    requiresReview = it.optBoolean("requires_review", false),
                )
            }
            val presets = objects(arr("presets")).map {
                CatalogPreset(
                    id = it.getString("id"),
                    title = it.optString("title"),
                    composedOf = strings(it.optJSONArray("composed_of")),
                )
            }
            // If either object is absent, `limits` is null and `maxUnzippedKb` falls back to
            // 200_000.
            val limits = root.optJSONObject("submission_inputs")?.optJSONObject("limits")
            return AuditCatalog(
                version = root.optString("catalog_version"),
                products = products,
                depths = depths,
                tiers = tiers,
                presets = presets,
                linesPerKb = root.optJSONObject("size_conversion")?.optInt("lines_per_kb", 20) ?: 20,
                maxUnzippedKb = limits?.optLong("max_unzipped_kb", 200_000) ?: 200_000,
                minOrderCr = root.optLong("order_minimum_cr", 500),
            )
        }
    }
}
