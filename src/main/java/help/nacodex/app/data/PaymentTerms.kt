package help.nacodex.app.data

/**
 * Payment terms: the network cluster, the receiver, and the USDC and SKR mints with their decimals.
 */
data class PaymentTerms(
    val cluster: String,
    val receiver: String,
    val usdcMint: String, val usdcDecimals: Int,
    val skrMint: String, val skrDecimals: Int,
    /** Whether these terms came from the service. */
    val fromService: Boolean,
)
