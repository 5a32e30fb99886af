/*
 * Handles the confirm button of the lower-reward sheet. It reads the amount through
 * AdminAutopilotActivity.toBaseUnits and takes the trimmed note. Only when both pass does it close
 * the sheet and call activity.lower with the wallet, reward, amount and note.
 */
package help.nacodex.app.screens

import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialog

import help.nacodex.app.R
import help.nacodex.app.data.AdminReward

import java.math.BigInteger

/** Confirm a lower: amount required and strictly below, a note required. */
internal class AdminAutopilotActivityConfirmLower(
    private val amount: EditText, private val note: EditText,
    private val reward: AdminReward, private val error: TextView,
    private val activity: AdminAutopilotActivity,
    private val sheet: BottomSheetDialog, private val wallet: String,
) : () -> Unit {
    override fun invoke() {
        val n: BigInteger? = AdminAutopilotActivity.toBaseUnits(amount.text?.toString().orEmpty())
        val why = note.text?.toString()?.trim().orEmpty()
        when {
            // The amount is checked first, so when both fields are bad only the amount error
            // shows. An amount equal to reward.amountNx is refused just like a larger one, and the
            // sheet stays open.
            n == null || n >= reward.amountNx -> {
                error.text = activity.getString(R.string.core_admin_reward_amount_invalid)
                error.visibility = View.VISIBLE
            }
            why.isEmpty() -> {
                error.text = activity.getString(R.string.core_admin_note_required)
                error.visibility = View.VISIBLE
            }
            else -> { sheet.dismiss(); activity.lower(wallet, reward, n, why) }
        }
    }
}
