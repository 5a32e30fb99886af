package help.nacodex.app.screens

import kotlin.comparisons.compareValues

/** Orders pairs by their [Long] first value, largest first. */
class HomeTabNewestFirst<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as Pair<*, *>).first as Long?, (a as Pair<*, *>).first as Long?)
}
