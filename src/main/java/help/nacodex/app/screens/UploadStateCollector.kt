package help.nacodex.app.screens

import help.nacodex.app.flow.UploadRunner
import kotlinx.coroutines.flow.FlowCollector

/* Hands the upload state of the activity's own draft to the screen. */
internal class UploadStateCollector(private val activity: PaidActivity) :
    FlowCollector<Map<String, UploadRunner.Up>> {
    override suspend fun emit(value: Map<String, UploadRunner.Up>) {
        activity.renderUpload(value[activity.draftId])
    }
}
