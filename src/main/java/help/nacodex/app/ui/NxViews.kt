package help.nacodex.app.ui

import android.view.View
import android.widget.LinearLayout

/** 把一个视图按通用块级参数（宽铺满）挂到 Col 里，并透传它。 */
fun LinearLayout.addFull(child: View, topDp: Int = 0): View {
    addView(child, Nx.matchWrap(topDp, context))
    return child
}

/** Plain-function form of [addFull]; [topDp] is a dimen id. */
@JvmName("addFullTo")
fun addFull(parent: LinearLayout, child: View, topDp: Int = 0): View = parent.addFull(child, topDp)
