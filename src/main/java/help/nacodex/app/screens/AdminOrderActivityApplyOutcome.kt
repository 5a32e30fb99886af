/*
 * Wraps one admin order call as a coroutine block for the order screen. The call runs first, then
 * the screen's busy flag and spinner are reset whatever the result. The outcome is then routed by
 * success or by the kind of error.
 */
package help.nacodex.app.screens

import androidx.appcompat.app.AlertDialog
import help.nacodex.app.R
import help.nacodex.app.data.Order
import help.nacodex.app.net.ApiError
import help.nacodex.app.net.ApiResult
import help.nacodex.app.ui.NxMessages
import kotlinx.coroutines.CoroutineScope

/** Apply a mutation outcome: refresh + re-render on success (audit notes the account used), else show the refusal and reload. */
internal class AdminOrderActivityApplyOutcome(
    private val call: suspend () -> ApiResult<Order>,
    private val activity: AdminOrderActivity,
    private val done: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val res = call()
        // Reset before branching so neither path leaves the screen locked; the live-update
        // collector skips every tick while busy is true.
        activity.busy = false
        activity.loading(false)
        when (res) {
            is ApiResult.Ok -> {
                Repo.clearCache()
                val acct = AdminViews.accountLine(activity, res.value.accountUsed, res.value.accountForced)
                // The account line is appended only to the audit-started message; any other done
                // string is shown alone.
                val msg = if (done == R.string.core_admin_run_audit_started && acct.isNotBlank()) "${activity.getString(done)} $acct" else activity.getString(done)
                activity.snack(msg)
                activity.render(res.value)
            }
            is ApiResult.Err -> {
                val e = res.error
                if (e.isNotAvailable()) activity.notAvailable()
                else if (e.detail.isNotBlank() && e.kind != ApiError.Kind.NETWORK && e.kind != ApiError.Kind.UNAUTHORIZED) {
                    AlertDialog.Builder(activity).setTitle(R.string.core_admin_refused_title).setMessage(e.detail).setPositiveButton(android.R.string.ok, null).show()
                } else activity.snack(NxMessages.of(activity, e))
                // Runs after every error branch, not-available included.
                activity.load()
            }
        }
    }
}
