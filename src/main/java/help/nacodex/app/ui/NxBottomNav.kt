/*
 * Builds a horizontal row of equally wide tabs from pairs of icon and label resources, and tracks
 * which tab is selected. Each tab is a column holding a tinted icon and a micro label that copy
 * the tab's state. A tap goes through select, which stores the index, sets selected and activated
 * on every tab, recolours the children in updateVisuals and can call onSelect with the index. No
 * tab is selected until select is first called with a valid index.
 */
package help.nacodex.app.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import help.nacodex.app.R

// Bottom navigation bar: tabs with icon + label; the selected tab is marked by state and colour.
class NxBottomNav(
    ctx: Context,
    private val items: List<Pair<Int, Int>>,
    private val onSelect: (Int) -> Unit,
) : LinearLayout(ctx) {

    /**
     * Holds the tab views in the same order as items, so a list index is also the index passed to
     * onSelect.
     */
    private val tabs = mutableListOf<LinearLayout>()
    /**
     * -1 means nothing is selected yet, and getSelectedIndex returns it until a valid select call.
     */
    private var selectedIndex = -1

    init {
        orientation = HORIZONTAL
        setBackgroundColor(Tok.c(ctx, R.color.nx_surface))
        minimumHeight = Tok.px(ctx, R.dimen.nx_bottom_nav_height)

        items.forEachIndexed { idx, (icon, labelRes) ->
            val tab = Nx.col(ctx).apply {
                gravity = Gravity.CENTER
                minimumWidth = Tok.px(ctx, R.dimen.nx_bottom_nav_tab_min_width)
                minimumHeight = Tok.px(ctx, R.dimen.nx_bottom_nav_height)
                isClickable = true
                isFocusable = true
                contentDescription = ctx.getString(labelRes)
                // Tab background: filled when selected, with rounded corners and an inset.
                background = NxFrameDrawable(
                    fill = Tok.states(Color.TRANSPARENT, selected = Tok.c(ctx, R.color.nx_nav_tab_fill)),
                    cornerPx = Tok.pxf(ctx, R.dimen.nx_corner_inner),
                    inset = Tok.pxf(ctx, R.dimen.nx_bottom_nav_tab_inset),
                )
                addView(ImageView(ctx).apply {
                    setImageResource(icon)
                    imageTintList = Tok.csl(ctx, R.color.nx_nav_item)
                    // Duplicating the parent's state lets the icon's tint list follow the tab's
                    // selected and pressed states.
                    isDuplicateParentStateEnabled = true
                }, LinearLayout.LayoutParams(Tok.px(ctx, R.dimen.nx_icon_md), Tok.px(ctx, R.dimen.nx_icon_md)))
                // Small (MICRO) label, not upper-cased; accessibility reads the tab's description instead.
                addView(Nx.text(ctx, TextLevel.MICRO, ctx.getString(labelRes)).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    isAllCaps = false
                    letterSpacing = 0.04f
                    setTextColor(Tok.csl(ctx, R.color.nx_nav_item))
                    isDuplicateParentStateEnabled = true
                    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                })
                // select has no same-index check, so tapping the tab that is already selected
                // calls onSelect again.
                setOnClickListener { select(idx, notify = true) }
            }
            tabs += tab
            // Zero width with weight 1 splits the row evenly, so three tabs each get a third of
            // the width.
            addView(tab, LayoutParams(0, Tok.px(ctx, R.dimen.nx_bottom_nav_height), 1f))
        }
    }

    fun getSelectedIndex(): Int = selectedIndex

    /** Selects the tab at a valid index; with notify, onSelect is called. An invalid index is ignored. */
    fun select(index: Int, notify: Boolean) {
        // An index out of range, such as 3 with three tabs or -1, changes nothing and skips
        // onSelect.
        if (index !in tabs.indices) return
        selectedIndex = index
        // Both flags are set so that drawables keyed on either state_selected or state_activated
        // follow the choice.
        tabs.forEachIndexed { i, t -> t.isSelected = (i == index); t.isActivated = (i == index) }
        updateVisuals(index)
        if (notify) onSelect(index)
    }

    /** Paints the selected tab's icon and label in the active colour, the others in the inactive one. */
    private fun updateVisuals(index: Int) {
        // Replaces the stateful tint lists set in init with single colours, so after the first
        // select the child colours come only from here.
        tabs.forEachIndexed { i, tab ->
            val active = i == index
            for (ci in 0 until tab.childCount) {
                when (val child: View = tab.getChildAt(ci)) {
                    is ImageView -> child.imageTintList = ColorStateList.valueOf(
                        Tok.c(context, if (active) R.color.nx_nav_active else R.color.nx_nav_inactive))
                    is TextView -> child.setTextColor(
                        Tok.c(context, if (active) R.color.nx_nav_active else R.color.nx_nav_inactive))
                }
            }
        }
    }
}
