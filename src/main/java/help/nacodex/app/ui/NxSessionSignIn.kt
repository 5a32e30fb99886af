/*
 * Runs one suspending sign-in attempt with sender through auth and applies the result to an open
 * session sheet. On success it closes the sheet and then calls onSessionRestored. On failure the
 * sheet stays open, the status line shows the reason as worded by NxMessages, and the connect
 * button is enabled and relabelled so the user can try again.
 */
package help.nacodex.app.ui

import android.view.View
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialog

import help.nacodex.app.R
import help.nacodex.app.auth.NxAuth

/** Awaits sign-in on the session sheet: on success closes the sheet, on failure shows the reason and re-enables connect. */
internal suspend fun NxActivity.awaitSessionSignIn(
    dialog: BottomSheetDialog,
    status: TextView,
    ctx: NxActivity,
    connect: NxButton,
) {
    when (val o = auth.signIn(sender)) {
        is NxAuth.Outcome.Success -> {
            dialog.dismiss()
            onSessionRestored()
        }
        is NxAuth.Outcome.Failed -> {
            status.text = NxMessages.auth(ctx, o.reason)
            status.visibility = View.VISIBLE
            connect.isEnabled = true
            connect.text = getString(R.string.onb_connect)
        }
    }
}
