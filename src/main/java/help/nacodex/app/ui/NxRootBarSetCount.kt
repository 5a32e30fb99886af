/*
 * Turns an unread count into the badge text, the badge visibility and the bell's spoken label in
 * one call.
 */
package help.nacodex.app.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import help.nacodex.app.R

/** Updates the notification counter ("99+" above 99) and the bell's accessibility description. */
internal class NxRootBarSetCount(
    private val badge: TextView,
    private val bell: ImageView,
    private val activity: NxActivity,
) : (Int) -> Unit {
    override fun invoke(n: Int) {
        // Caps the text at 99: n = 150 shows "99+" and n = 42 shows "42".
        badge.text = if (n > 99) "99+" else n.toString()
        // A count of zero or below hides the badge and gives the bell the plain label with no
        // number.
        badge.visibility = if (n > 0) View.VISIBLE else View.GONE
        bell.contentDescription = if (n > 0)
            activity.getString(R.string.cd_notifications_count, n) else activity.getString(R.string.cd_notifications)
    }
}
