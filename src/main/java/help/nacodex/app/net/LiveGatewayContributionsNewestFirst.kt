package help.nacodex.app.net

import help.nacodex.app.data.Contribution
import kotlin.comparisons.compareValues

/** Orders contributions newest first, by submission time or else last update. */
class LiveGatewayContributionsNewestFirst<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val first = a as Contribution
        val second = b as Contribution
        return compareValues(second.submittedAtMs ?: second.updatedAtMs, first.submittedAtMs ?: first.updatedAtMs)
    }
}
