/*
 * Holds one order's fields as an immutable data class: wallet, areas and depth, size, prep and
 * scan results, quote and payment details, versions and an idempotency key. The last four fields
 * default to null or empty, so callers may leave them out.
 */
package help.nacodex.app.net

import help.nacodex.app.data.QuoteRequest
import help.nacodex.app.data.RepoSource

data class OrderSubmission(
    val wallet: String,
    val areas: List<String>,
    val depth: String,
    val sizeBytes: Long,
    val sizeTier: String,
    val prepLevel: String,
    val prepManifest: String?,
    val scanBlocked: Int,
    val scanWarned: Int,
    val customerNote: String,
    val quoteUsd: String,
    val quoteCurrency: String,
    val quoteAmount: String,
    val rateDate: String,
    val paymentSignature: String,
    val paymentVerified: Boolean,
    val appVersion: String,
    val codexVersion: String,
    val idempotencyKey: String,
    val archive: ArchiveSource?,
    val source: RepoSource? = null,
    val selection: QuoteRequest? = null,
    val countRule: String = "",
    val discountCode: String = "",
) {
    companion object {
        /**
         * Compile-time constant, read as OrderSubmission.MAX_NOTES without an instance.
         */
        const val MAX_NOTES = 2000
    }
}
