/*
 * Runs the revoke preview for the revoke sheet. Once the note passes askRevokeNoteText, it hides
 * the error and calls adminRevokeContribution with false in the activity's lifecycle scope. A
 * successful preview writes the reward count, reward sum and claimed count into info, and records
 * in previewed whether claimed is zero, which the confirm button needs. A failure shows the
 * server's detail, or the generic message when that detail is blank.
 */
package help.nacodex.app.screens

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import help.nacodex.app.R
import help.nacodex.app.data.RevokeResult
import help.nacodex.app.net.ApiResult
import help.nacodex.app.ui.NxButton
import help.nacodex.app.ui.NxMessages
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.launch

/** Revoke preview: confirming is allowed only if nothing has been claimed yet (claimed == 0). */
internal class AdminContributionActivityPreviewRevoke(
    private val error: TextView,
    private val activity: AdminContributionActivity,
    private val note: EditText,
    private val info: TextView,
    private val previewed: AtomicReference<Boolean?>,
    private val confirm: NxButton,
) : () -> Unit {
    override fun invoke() {
        val noteText = askRevokeNoteText(note, activity, error) ?: return
        error.visibility = View.GONE
        activity.lifecycleScope.launch {
            when (val r = activity.gateway.adminRevokeContribution(activity.id, noteText, false)) {
                is ApiResult.Ok -> {
                    val preview: RevokeResult = r.value
                    info.text = activity.getString(
                        R.string.core_admin_revoke_preview,
                        preview.rewards,
                        AdminViews.nx(preview.sumNx),
                        preview.claimed,
                    )
                    // With claimed 0 the confirm button is enabled. Any claimed reward, say 2,
                    // leaves it disabled, and the confirm click then does nothing.
                    previewed.set(preview.claimed == 0)
                    confirm.isEnabled = previewed.get() == true
                }
                is ApiResult.Err -> {
                    error.text = r.error.detail.ifBlank { NxMessages.of(activity, r.error) }
                    error.visibility = View.VISIBLE
                }
            }
        }
    }
}
