package help.nacodex.app.screens

import help.nacodex.app.data.RunState
import help.nacodex.app.notify.NxNotify
import kotlinx.coroutines.CoroutineScope

/** On each tick, while the evaluation run is STARTED and no request is in flight, reloads the page. */
internal class AdminContributionActivityReloadWhileRunning(
    private val activity: AdminContributionActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        NxNotify.ticks.collect {
            if (!activity.busy && activity.shown?.row?.evalRun?.state == RunState.STARTED) activity.load(true)
        }
    }
}
