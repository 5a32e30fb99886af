package help.nacodex.app.screens

import help.nacodex.app.notify.NxNotify
import kotlinx.coroutines.CoroutineScope

/** Live status updates while this screen is open: on each [NxNotify.ticks] emission, swap in this order's fresh
 *  snapshot from [NxNotify.lastAdmin] and re-render — but only while idle and once loaded, so we never paint over
 *  a mutation or a first fetch in flight. */
internal class AdminOrderActivityLiveUpdates(private val activity: AdminOrderActivity) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        NxNotify.ticks.collect {
            if (activity.busy || activity.shown == null) return@collect                 // don't race an in-flight mutation or the first load
            val fresh = NxNotify.lastAdmin?.firstOrNull { it.id == activity.id } ?: return@collect
            if (fresh != activity.shown) activity.render(fresh)
        }
    }
}
