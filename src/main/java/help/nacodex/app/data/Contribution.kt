package help.nacodex.app.data

import java.math.BigDecimal
import java.math.BigInteger

/**
 * A contribution as shown on the My Contributions page.
 */
data class Contribution(
    val id: String,
    val title: String,
    val kind: ContributionKind?,
    val status: ContributionStatus,
    val tier: ContributionTier?,
    val score: Int?,
    val earnedCr: BigDecimal,
    val summary: String,
    val reason: String,
    val categories: List<String>,
    val submittedAtMs: Long?,
    val evaluatedAtMs: Long?,
    val updatedAtMs: Long,
    /** Total reward applications. */
    val applications: Int = 0,
    /** This-quarter + lifetime earnings. */
    val quarterCr: BigDecimal = BigDecimal.ZERO,
    val lifetimeCr: BigDecimal = BigDecimal.ZERO,
    // — Audit-findings (automated-discovery) fields.
    /** $nx paid so far. */
    val earnedNx: BigInteger? = null,
    /** `contribution` or `audit_discovery`; defaults to contribution. */
    val origin: String = ORIGIN_CONTRIBUTION,
    /** Audit reward lifecycle ("" for a normal contribution). */
    val rewardStatus: String = "",
) {
    /** Is this an automated audit-finding (discovery) report rather than a player contribution? */
    val isAuditFindings: Boolean get() = origin == ORIGIN_AUDIT_FINDINGS

    companion object {
        const val ORIGIN_CONTRIBUTION = "contribution"
        const val ORIGIN_AUDIT_FINDINGS = "audit_discovery"

        /** The reward-lifecycle states of an audit-finding row. */
        val REWARD_STATUSES = setOf("awaiting_integration", "implemented", "reviewed")
    }
}
