package help.nacodex.app.screens

import help.nacodex.app.data.RunState
import help.nacodex.app.notify.NxNotify
import kotlinx.coroutines.CoroutineScope

/** На каждый тик, пока замер в STARTED и загрузка не идёт, перезагружает страницу. */
internal class AdminContributionActivityReloadWhileRunning(
    private val activity: AdminContributionActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        NxNotify.ticks.collect {
            if (!activity.busy && activity.shown?.row?.evalRun?.state == RunState.STARTED) activity.load(true)
        }
    }
}
