package help.nacodex.app.ui

import android.view.View
import android.widget.LinearLayout

/** Adds a view to a column with the common block params (full width) and passes it through. */
fun LinearLayout.addFull(child: View, top: Int = 0): View {
    addView(child, Nx.matchWrap(top, context))
    return child
}

/** Plain-function form of [addFull]; [top] is a dimen id. */
@JvmName("addFullTo")
fun addFull(parent: LinearLayout, child: View, top: Int = 0): View = parent.addFull(child, top)
