/*
 * Runs one wallet sign-in for the connect screen and maps its outcome onto the screen: proceeding,
 * a hint, a snack or a status card.
 */
package help.nacodex.app.screens

import help.nacodex.app.R
import help.nacodex.app.auth.NxAuth
import help.nacodex.app.ui.CardKind
import help.nacodex.app.ui.Nx
import help.nacodex.app.ui.NxMessages
import help.nacodex.app.ui.TextLevel
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

/**
 * Cancels and waits for any previous attempt, then signs in through the
 * wallet. On success the screen proceeds; otherwise it shows the
 * missing-wallet hint, a "declined" snack, or a blocked card with the
 * reason in the status slot.
 */
internal suspend fun connectSignIn(previous: Job?, activity: ConnectActivity) {
    // cancelAndJoin suspends until the earlier attempt has fully finished, so its screen updates
    // cannot land after this attempt's.
    previous?.cancelAndJoin()
    val outcome = activity.auth.signIn(activity.sender)
    // The spinner is hidden and the connect look restored before branching, so every outcome,
    // success included, starts from the same screen state.
    activity.loading(false)
    activity.applyConnectLook()
    when (outcome) {
        is NxAuth.Outcome.Success -> activity.proceed()
        is NxAuth.Outcome.Failed -> when (outcome.reason) {
            NxAuth.Reason.NO_WALLET -> activity.showNoWallet()
            // A cancel and a timeout are treated alike, with a snack and no card.
            NxAuth.Reason.CANCELLED,
            NxAuth.Reason.TIMEOUT -> activity.snack(activity.getString(R.string.onb_declined))
            else -> activity.statusSlot.addView(
                Nx.card(activity, CardKind.BLOCKED).apply {
                    // Every other reason lands here, and its text comes from NxMessages.auth.
                    addView(Nx.text(activity, TextLevel.BODY, NxMessages.auth(activity, outcome.reason)))
                },
            )
        }
    }
}
