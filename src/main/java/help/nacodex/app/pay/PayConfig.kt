/*
 * Holds fixed payment settings for the Solana mainnet cluster: RPC endpoint, receiving account,
 * token mints with their decimals, and a prefix for transaction explorer links.
 */
package help.nacodex.app.pay

import help.nacodex.app.data.PaymentTerms

object PayConfig {
    const val CLUSTER = "mainnet-beta"

    const val RPC_URL = "https://api.mainnet-beta.solana.com"
    const val RECEIVER = "CNDqfrZn1FiyntcXQHgdifSB4uCQSHM9pBZtcnmJ2sB4"
    const val USDC_MINT = "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v"
    const val SKR_MINT = "SKRbvo6Gf7GondiT3BbTfuRDPqLWei4j2Qy2NPGZhW3"
    const val SOL_DECIMALS = 9
    const val USDC_DECIMALS = 6
    const val SKR_DECIMALS = 6

    const val EXPLORER_TX = "https://solscan.io/tx/"

    /**
     * Arguments are positional, so their order must match the PaymentTerms constructor; the final
     * flag is false.
     */
    fun fallbackTerms(): PaymentTerms = PaymentTerms(
        CLUSTER,
        RECEIVER,
        USDC_MINT,
        USDC_DECIMALS,
        SKR_MINT,
        SKR_DECIMALS,
        false,
    )
}
