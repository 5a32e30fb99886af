/*
 * Immutable autopilot status snapshot; fromMs may be null, and spotcheck here is an Int, unlike
 * AutopilotState's Boolean spotcheck.
 */
package help.nacodex.app.data

data class AutopilotStatus(
    val on: Boolean,
    val why: String,
    val fromMs: Long?,
    val accounts: List<String>,
    val spotcheck: Int,
    val pausedAudits: Boolean,
    val pausedContributions: Boolean,
    val orders: Map<String, Int>,
)
