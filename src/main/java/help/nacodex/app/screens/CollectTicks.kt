/*
 * Suspends while collecting NxNotify.ticks through a TickCollector, so each tick calls tick() on
 * the activity.
 */
package help.nacodex.app.screens

import help.nacodex.app.notify.NxNotify

/**
 * Collects the shared ticks for as long as the caller's scope is active.
 */
internal suspend fun OrderDetailActivity.collectTicks() {
    NxNotify.ticks.collect(TickCollector(this))
}
