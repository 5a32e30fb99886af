/*
 * Adapts OrderDetailActivity to a FlowCollector, calling tick() for each emitted Long and ignoring
 * the value.
 */
package help.nacodex.app.screens

import kotlinx.coroutines.flow.FlowCollector

/**
 * Refreshes the order detail on every tick.
 */
internal class TickCollector(
    private val activity: OrderDetailActivity,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        activity.tick()
    }
}
