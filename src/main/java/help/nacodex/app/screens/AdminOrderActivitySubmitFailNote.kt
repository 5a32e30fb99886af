/*
 * Submit handler for the fail-note sheet. It trims the entered note and refuses an empty or
 * whitespace-only one by showing the error view. Otherwise it closes the sheet and sets the order
 * to failed with the note.
 */
package help.nacodex.app.screens

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import help.nacodex.app.data.Order
import help.nacodex.app.data.OrderStatus

internal class AdminOrderActivitySubmitFailNote(
    private val note: EditText,
    private val error: TextView,
    private val sheet: BottomSheetDialog,
    private val activity: AdminOrderActivity,
    private val order: Order
) : () -> Unit {

    override fun invoke() {
        val r = note.text?.toString()?.trim().orEmpty()
        if (r.isEmpty()) {
            error.visibility = View.VISIBLE
            return
        }
        sheet.dismiss()
        activity.act { activity.gateway.adminSetStatus(order.id, OrderStatus.FAILED.wire, r) }
    }
}
