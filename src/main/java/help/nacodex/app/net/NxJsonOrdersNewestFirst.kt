package help.nacodex.app.net

import help.nacodex.app.data.Order

/**
 * Sorts orders newest first, by submission time or, when missing, by last update time.
 */
class NxJsonOrdersNewestFirst : Comparator<Order> {
    override fun compare(a: Order, b: Order): Int =
        compareValues((b.submittedAtMs ?: b.updatedAtMs), (a.submittedAtMs ?: a.updatedAtMs))
}
