/*
 * Closes the given bottom sheet and does nothing else, leaving the order unchanged.
 */
package help.nacodex.app.screens

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class AdminOrderActivityCancelFailNote(private val sheet: BottomSheetDialog) : () -> Unit {

    override fun invoke() = sheet.dismiss()
}
