/*
 * Holds one reward record, with an exact whole-number amount, an optional decimal USD basis and an
 * optional time.
 */
package help.nacodex.app.data

import java.math.BigDecimal
import java.math.BigInteger

data class AdminReward(
    val id: String,
    val kind: String,
    val amountNx: BigInteger,
    val basisUsd: BigDecimal?,
    val referenceId: String,
    val contributionId: String,
    val note: String,
    val atMs: Long?,
)
