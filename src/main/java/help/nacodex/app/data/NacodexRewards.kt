package help.nacodex.app.data

import java.math.BigDecimal
import java.math.BigInteger

/** Reward-centre snapshot. */
data class NacodexRewards(
    val decimals: Int,
    val totalNx: BigInteger,
    val claimedNx: BigInteger,
    val byKind: Map<String, BigInteger>,
    val usdPerNacodex: BigDecimal?,
    val claimEnabled: Boolean,
    val spendEnabled: Boolean,
)
