/*
 * Keeps the admin queue screen in step with notification ticks. A tick is ignored while a load job
 * is active or before a first list is held. The screen re-renders only when the queue or the
 * contributions snapshot differs from the last one.
 */
package help.nacodex.app.screens

import help.nacodex.app.notify.NxNotify
import kotlinx.coroutines.CoroutineScope

internal class AdminQueueActivityLiveUpdates(
    private val activity: AdminQueueActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Re-render on each tick when the admin queue or contributions changed
        NxNotify.ticks.collect {
            val j = activity.job
            if (j != null && j.isActive) return@collect

            val fresh = NxNotify.lastAdmin ?: return@collect
            val freshC = NxNotify.lastAdminContributions ?: activity.lastContribs
            val prev = activity.last ?: return@collect
            if (fresh == prev && freshC == activity.lastContribs) return@collect

            activity.last = fresh
            activity.lastContribs = freshC
            activity.render(fresh)
        }
    }
}
