/*
 * Dismisses the bottom sheet it was given when invoked, without calling any activity method.
 */
package help.nacodex.app.screens

import com.google.android.material.bottomsheet.BottomSheetDialog

/** Close the sheet. */
internal class AdminAutopilotActivityCancelLower(
    private val sheet: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() { sheet.dismiss() }
}
