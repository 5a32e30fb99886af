package help.nacodex.app.catalog

import help.nacodex.app.data.QuoteRequest

/**
 * Builds the proposal — PURE logic, testable without Android.
 * Turns the user's choices (areas + depth) into a [QuoteRequest] to send to the
 * BE, and works out tier/limit from the catalog.
 */
data class AuditSelection(
    val areas: Set<String> = emptySet(),     // area ids (or ai_config)
    val depthId: String = "medium",
    val unzippedBytes: Long = 0L,            // unzipped size of the archive
    val androidDetected: Boolean = false,    // adds the Android domain to the quote
) {
    val sizeKb: Long get() = (unzippedBytes + 1023) / 1024
    val isEmpty get() = areas.isEmpty()
    fun isFull(catalog: AuditCatalog) =
        catalog.codeAreaIds.isNotEmpty() && areas.containsAll(catalog.codeAreaIds)
    val isAiConfig get() = AuditCatalog.AI_CONFIG in areas

    // --- changes (all return a new selection) ---

    /** full clears the others; ai_config is exclusive; areas can be combined. */
    fun toggle(catalog: AuditCatalog, id: String): AuditSelection { return when (id) {
        AuditCatalog.FULL -> copy(areas = if (isFull(catalog)) emptySet() else catalog.codeAreaIds.toSet())
        AuditCatalog.AI_CONFIG -> copy(areas = if (isAiConfig) emptySet() else setOf(AuditCatalog.AI_CONFIG))
        else -> {
            val product = catalog.product(id) ?: return this
            if (!product.isCodeArea) return this   // bundles are chosen via applyPreset
            val base = areas - AuditCatalog.AI_CONFIG // areas and ai_config are mutually exclusive
            copy(areas = if (id in base) base - id else base + id)
        }
    } }

    /** Presets compose areas (full is expanded into its code areas). */
    fun applyPreset(catalog: AuditCatalog, presetId: String): AuditSelection {
        val preset = catalog.presets.firstOrNull { it.id == presetId } ?: return this
        val resolved = preset.composedOf.flatMap {
            if (it == AuditCatalog.FULL) catalog.codeAreaIds else listOf(it)
        }.toSet()
        return copy(areas = resolved)
    }

    fun withDepth(depthId: String) = copy(depthId = depthId)
    fun withArchive(unzippedBytes: Long, androidDetected: Boolean) =
        copy(unzippedBytes = unzippedBytes, androidDetected = androidDetected)

    // --- derived view ---

    fun effectiveProducts(catalog: AuditCatalog): List<CatalogProduct> =
        areas.mapNotNull { catalog.product(it) }.sortedBy { it.id }

    fun tier(catalog: AuditCatalog): SizeTier? =
        if (unzippedBytes <= 0) null else catalog.tierFor(sizeKb)

    fun exceedsLimit(catalog: AuditCatalog): Boolean = sizeKb > catalog.maxUnzippedKb

    fun title(catalog: AuditCatalog): String =
        if (isFull(catalog)) catalog.product(AuditCatalog.FULL)?.title ?: "full"
        else effectiveProducts(catalog).joinToString(" + ") { it.title }

    // --- translation for the bridge (takes bridgeCategories + bridgeDomains + moduleIds) ---

    fun toQuoteRequest(catalog: AuditCatalog): QuoteRequest {
        val products = effectiveProducts(catalog)
        val depth = catalog.depth(depthId) ?: catalog.defaultDepth
        val categories = products.flatMap { it.bridgeCategories }.distinct().sorted()
        // Android is added only if detected, and the universal
        // (code) domain is always asserted.
        val domains = (
            products.flatMap { it.bridgeDomains } +
                (if (androidDetected) listOf(DOMAIN_ANDROID) else emptyList()) +
                listOf(DOMAIN_UNIVERSAL)
            )
            .distinct().sorted()
        return QuoteRequest(
            product = PRODUCT_AUDIT_WITH_SCORE,
            depth = depth.beDepth,
            domains = domains,
            categories = categories,
            sizeKb = sizeKb,
            areas = products.map { it.id },
            effort = depth.effort,
        )
    }

    companion object {
        const val DOMAIN_UNIVERSAL = "universal"
        const val DOMAIN_ANDROID = "mobile_android"
        const val PRODUCT_AUDIT_WITH_SCORE = "audit_with_score"
    }
}
