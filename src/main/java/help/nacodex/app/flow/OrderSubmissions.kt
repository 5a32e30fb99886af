package help.nacodex.app.flow

import help.nacodex.app.catalog.AuditCatalog
import help.nacodex.app.net.ArchiveSource
import help.nacodex.app.net.OrderSubmission
import help.nacodex.app.pay.OrderDraftStore

/**
 * Builds the OrderSubmission for a finished order draft, taking its scope
 * either from the draft's repo or, without one, from its archive.
 */
object OrderSubmissions {
    fun build(
        d: OrderDraftStore.Draft,
        catalog: AuditCatalog,
        codexVersion: String,
        appVersion: String,
        archive: ArchiveSource?,
    ): OrderSubmission {
        val repo = d.repo
        val areas = d.request.areas.toSet()
        val draftArchive = d.archive
        // Archive details only count when there is no repo.
        val prep = if (repo == null) draftArchive else null
        val allAreas = catalog.codeAreaIds.isNotEmpty() &&
            areas.containsAll(catalog.codeAreaIds)
        return OrderSubmission(
            wallet = d.wallet,
            areas = if (allAreas) listOf("full") else d.request.areas,
            // Blank effort falls back to medium.
            depth = d.request.effort.ifBlank { "medium" },
            // An archive with a count rule is sized by its counted bytes.
            sizeBytes = repo?.sizeBytes
                ?: prep?.let { if (it.countRule.isNotEmpty()) it.countedBytes else it.unzippedBytes }
                ?: (d.request.sizeKb * 1024L),
            sizeTier = repo?.sizeTier?.takeUnless { it.isBlank() }
                ?: catalog.tierFor(d.request.sizeKb)?.id ?: "",
            prepLevel = prep?.prepLevel ?: "",
            prepManifest = prep?.manifest,
            scanBlocked = prep?.scanBlocked ?: 0,
            scanWarned = prep?.scanWarned ?: 0,
            customerNote = (repo?.notes ?: draftArchive?.notes ?: "").take(2000),
            // Price snapshot the quote was issued from.
            quoteUsd = d.usd.toPlainString(),
            quoteCurrency = d.currency.key,
            quoteAmount = d.amount.toPlainString(),
            rateDate = d.ratesAsOf,
            paymentSignature = d.txSignature.orEmpty(),
            paymentVerified = d.state == OrderDraftStore.State.CREDITED,
            appVersion = appVersion,
            codexVersion = codexVersion,
            idempotencyKey = d.id,
            archive = archive.takeIf { repo == null },
            source = repo?.source,
            selection = repo?.let { d.request },
            countRule = prep?.countRule ?: "",
            discountCode = d.discountCode,
        )
    }
}
