/*
 * Confirms account deletion by closing the sheet, then asking the tab to send a deletion request
 * by email.
 */
package help.nacodex.app.screens

import com.google.android.material.bottomsheet.BottomSheetDialog
import help.nacodex.app.R

class ProfileTabRequestDeletion internal constructor(
    private val sheet: BottomSheetDialog,
    private val tab: ProfileTab,
) : () -> Unit {
    override fun invoke() {
        sheet.dismiss()
        tab.requestByEmail(R.string.acc_delete_subject, R.string.acc_delete_body)
    }
}
