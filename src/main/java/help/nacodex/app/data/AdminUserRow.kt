package help.nacodex.app.data

/** One user: account + sign-ins + volumes + rewards. */
data class AdminUserRow(
    val userId: String,
    val wallet: String,
    val admin: Boolean,
    val createdAtMs: Long?,
    val seenAtMs: Long?,
    val lastSigninAtMs: Long?,
    val lastClient: String?,
    val signins90d: Int,
    val failed90d: Int,
    val orders: Int,
    val contributions: Int,
    val rewardsNx: String,
)
