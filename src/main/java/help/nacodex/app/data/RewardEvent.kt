package help.nacodex.app.data

import java.math.BigInteger

/** One earned-reward event. */
data class RewardEvent(val id: String, val kind: String, val amountNx: BigInteger, val note: String, val atMs: Long)
