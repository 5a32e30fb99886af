package help.nacodex.app.data

import java.util.Locale

/**
 * Стадії перевірки внеску.
 */
enum class ContributionStatus(val wire: String) {
    PENDING("pending"),
    EVALUATED("evaluated"),
    OPERATOR_REVIEW("operator_review"),
    APPROVED("approved"),
    REJECTED("rejected"),
    WITHDRAWN("withdrawn");

    /**
     * Нейтральний бейдж для публічного списку: без балу й без підстав.
     * Відмова лишається нейтральною «не прийнято».
     */
    val badge: ContributionBadge
        get() = when (this) {
            PENDING -> ContributionBadge.SUBMITTED
            EVALUATED, OPERATOR_REVIEW -> ContributionBadge.IN_REVIEW
            APPROVED -> ContributionBadge.ACCEPTED
            REJECTED, WITHDRAWN -> ContributionBadge.NOT_ACCEPTED
        }

    /** Стан вирішений (не змінюється). */
    val isFinal: Boolean get() = this == APPROVED || this == REJECTED || this == WITHDRAWN

    companion object {
        fun of(wire: String): ContributionStatus {
            val raw = wire.trim().lowercase(Locale.ROOT)
            if (raw.startsWith("active")) return APPROVED // 'active…' ⇒ прийнято
            return entries.firstOrNull { it.wire == raw } ?: PENDING
        }
    }
}
