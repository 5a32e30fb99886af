package help.nacodex.app.notify

import help.nacodex.app.data.AdminContribution
import help.nacodex.app.data.AutopilotState
import help.nacodex.app.data.ContributionStatus

/**
 * Diff for admin contribution change events between polls. The marker records both the status and the
 * autopilot state of a contribution.
 */
object AdminContributionEvents {

    /** One admin contribution ping. */
    enum class Event { NEW, HELD, DECIDED }

    const val RECENT_HOURS = 48

    /** The marker for a contribution = "<status>|<autopilot-state>"; the state part is empty with no autopilot. */
    fun mark(ac: AdminContribution): String =
        "${ac.contribution.status.wire}|${ac.autopilot?.state ?: ""}"

    /** The single most relevant event transitioning [prev]→[ac], or null. [ownWallet] is the admin's own wallet
     *  (their own decided contribution is not news). */
    fun event(prev: String?, ac: AdminContribution, ownWallet: String): Event? {
        val prevStatus = prev?.substringBefore('|')
        val prevState = prev?.substringAfter('|', "") ?: ""
        val autopilot = ac.autopilot
        return when (ac.contribution.status) {
            ContributionStatus.PENDING -> when {
                prev == null -> Event.NEW
                autopilot != null && autopilot.isHold && prevState != "hold" -> Event.HELD
                else -> null
            }
            // Newly decided by the autopilot since the last marker, and not the admin's own contribution.
            ContributionStatus.APPROVED, ContributionStatus.REJECTED ->
                if (prevStatus != ContributionStatus.APPROVED.wire &&
                    prevStatus != ContributionStatus.REJECTED.wire &&
                    ac.wallet != ownWallet &&
                    autopilot != null && autopilot.state == "decided"
                ) Event.DECIDED else null
            else -> null
        }
    }
}
