/*
 * Cancel action for the deletion sheet: it only dismisses the sheet and requests nothing.
 */
package help.nacodex.app.screens

import com.google.android.material.bottomsheet.BottomSheetDialog

class ProfileTabCancelDeletion internal constructor(private val sheet: BottomSheetDialog) : () -> Unit {
    override fun invoke() {
        sheet.dismiss()
    }
}
