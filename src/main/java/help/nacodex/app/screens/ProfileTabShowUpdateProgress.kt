/*
 * Progress callback that turns received and total counts into a whole percentage and posts it to
 * the UI thread. The last shown value is shared through an atomic reference.
 */
package help.nacodex.app.screens

import android.widget.TextView
import help.nacodex.app.R
import java.util.concurrent.atomic.AtomicReference

class ProfileTabShowUpdateProgress internal constructor(
    private val shown: AtomicReference<Int?>,
    private val tab: ProfileTab,
    private val line: TextView,
) : (Long, Long) -> Unit {
    override fun invoke(got: Long, total: Long) {
        // For example, 512 of 2048 gives 25; a zero or negative total shows 0.
        val pct = if (total > 0) (got * 100 / total).toInt() else 0
        // Only touch the UI when the whole percentage changes.
        if (pct != shown.get()) {
            shown.set(pct)
            tab.host.runOnUiThread { line.text = tab.ctx.getString(R.string.upd_progress, pct) }
        }
    }
}
