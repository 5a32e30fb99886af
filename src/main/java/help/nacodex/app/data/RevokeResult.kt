package help.nacodex.app.data

import java.math.BigInteger

/** Summary of a revocation. */
data class RevokeResult(val rewards: Int, val sumNx: BigInteger, val claimed: Int, val revoked: Boolean, val exportNote: String)
