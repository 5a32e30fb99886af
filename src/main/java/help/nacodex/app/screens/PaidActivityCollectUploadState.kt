package help.nacodex.app.screens

import help.nacodex.app.flow.UploadRunner
import kotlinx.coroutines.CoroutineScope

/** Collects the shared upload state into the activity until cancelled. */
internal class PaidActivityCollectUploadState(private val activity: PaidActivity) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        UploadRunner.state.collect(UploadStateCollector(activity))
    }
}
