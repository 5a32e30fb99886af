package help.nacodex.app.net

import help.nacodex.app.data.OrderEvent

/** Sorts order events by time ascending; events without a time sort last. */
class NxJsonEventsByTime : Comparator<OrderEvent> {
    override fun compare(a: OrderEvent, b: OrderEvent): Int {
        return (a.atMs ?: Long.MAX_VALUE).compareTo(b.atMs ?: Long.MAX_VALUE)
    }
}
