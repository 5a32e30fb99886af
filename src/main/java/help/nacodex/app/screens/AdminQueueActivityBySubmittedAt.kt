/*
 * Sorts orders oldest first by submission time, falling back to the last update time when unset.
 */
package help.nacodex.app.screens

import help.nacodex.app.data.Order

class AdminQueueActivityBySubmittedAt : Comparator<Order> {
    override fun compare(a: Order, b: Order): Int {
        val ta = a.submittedAtMs ?: a.updatedAtMs
        val tb = b.submittedAtMs ?: b.updatedAtMs
        return compareValues(ta, tb)
    }
}
