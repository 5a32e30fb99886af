package help.nacodex.app.screens

import kotlin.comparisons.compareValues

/** Orders pairs by their [Long] first value, largest first. */
class HomeTabNewestFirst : Comparator<Pair<Long, *>> {
    override fun compare(a: Pair<Long, *>, b: Pair<Long, *>): Int =
        compareValues(b.first, a.first)
}
