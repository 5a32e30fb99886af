/*
 * Sends a contribution built from the given text through the activity's gateway, then updates
 * saved state and the screen from the result.
 */
package help.nacodex.app.screens

import help.nacodex.app.core.NxPrefs
import help.nacodex.app.data.ContributionDraft
import help.nacodex.app.flow.ContributeFlow
import help.nacodex.app.flow.ContributionTexts
import help.nacodex.app.net.ApiResult

/**
 * Submits the text as a contribution. On success the text is kept under
 * the returned id, the cache is cleared and the flow moves to its last
 * step; on failure the error is shown.
 */
internal suspend fun submitText(
    activity: ContributeActivity,
    c: ContributeActivity,
    text: String,
) {
    // The title is taken from the text by ContributeFlow.titleOf, and the note comes from the
    // current flow.
    val draft = ContributionDraft(
        null,
        ContributeFlow.titleOf(text),
        text,
        "",
        ContributeFlow.note,
    )
    val result = activity.gateway.submitContribution(draft)
    // Loading and the submitting flag are cleared before branching, so both results leave the
    // screen ready for input.
    activity.loading(false)
    activity.submitting = false
    when (result) {
        is ApiResult.Ok -> {
            // The text is stored under the id from the server before the flow is reset.
            ContributionTexts.save(c, result.value.id, text)
            Repo.clearCache()
            // Read before the flow is reset.
            val askForAlerts = !NxPrefs.notifPermissionAsked(c)
            // The reset comes first, then step 4 is set, then the state is saved, so the persisted
            // flow is the reset one at step 4.
            ContributeFlow.reset(c)
            ContributeFlow.step = 4
            ContributeFlow.save(c)
            activity.render()
            if (askForAlerts) {
                // Asked only once.
                NxPrefs.setNotifPermissionAsked(c)
                activity.requestNotifications()
            }
        }
        is ApiResult.Err -> {
            // Only the error is set here. The flow is left as it was, and render shows the
            // message.
            activity.submitError = result.error
            activity.render()
        }
    }
}
