package help.nacodex.app.net

import help.nacodex.app.data.Contribution
import kotlin.comparisons.compareValues

/** Orders contributions newest first, by submission time or else last update. */
class LiveGatewayContributionsNewestFirst : Comparator<Contribution> {
    override fun compare(a: Contribution, b: Contribution): Int {
        return compareValues(b.submittedAtMs ?: b.updatedAtMs, a.submittedAtMs ?: a.updatedAtMs)
    }
}
