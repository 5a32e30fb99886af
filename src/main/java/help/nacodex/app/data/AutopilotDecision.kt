/*
 * Holds an autopilot decision's status, score and reward; the reward is a BigInteger, so it has no
 * Long overflow limit.
 */
package help.nacodex.app.data

import java.math.BigInteger

data class AutopilotDecision(
    val status: String,
    val score: Int,
    val rewardNx: BigInteger,
)
