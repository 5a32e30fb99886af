package help.nacodex.app.data

import java.util.Locale

/**
 * Review stages of a contribution.
 */
enum class ContributionStatus(val wire: String) {
    PENDING("pending"),
    EVALUATED("evaluated"),
    OPERATOR_REVIEW("operator_review"),
    APPROVED("approved"),
    REJECTED("rejected"),
    WITHDRAWN("withdrawn");

    /**
     * Neutral badge for the public list: no score and no reasons.
     * A rejection stays a neutral "not accepted".
     */
    val badge: ContributionBadge
        get() = when (this) {
            PENDING -> ContributionBadge.SUBMITTED
            EVALUATED, OPERATOR_REVIEW -> ContributionBadge.IN_REVIEW
            APPROVED -> ContributionBadge.ACCEPTED
            REJECTED, WITHDRAWN -> ContributionBadge.NOT_ACCEPTED
        }

    /** The state is decided (does not change). */
    val isFinal: Boolean get() = this == APPROVED || this == REJECTED || this == WITHDRAWN

    companion object {
        fun of(wire: String): ContributionStatus {
            val raw = wire.trim().lowercase(Locale.ROOT)
            if (raw.startsWith("active")) return APPROVED // 'active…' ⇒ accepted
            return entries.firstOrNull { it.wire == raw } ?: PENDING
        }
    }
}
