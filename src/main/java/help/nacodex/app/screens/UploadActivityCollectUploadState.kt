package help.nacodex.app.screens

import help.nacodex.app.flow.UploadRunner
import kotlinx.coroutines.CoroutineScope

/** Renders this activity's draft upload state on every change of the runner's state. */
internal class UploadActivityCollectUploadState(
    private val activity: UploadActivity,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        UploadRunner.state.collect { map -> activity.render(map[activity.draftId]) }
    }
}
