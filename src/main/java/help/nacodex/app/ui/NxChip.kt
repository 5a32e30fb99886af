/*
 * Builds a checkable pill chip that keeps its checked flag in checkedState, adds it to the
 * drawable state as state_checked and reports it to accessibility as a CompoundButton. setChecked
 * is the single path for changes: toggle goes through it, and it skips unchanged values, refreshes
 * the drawables and then calls onCheckedChange. The class sets no click listener, so callers must
 * call toggle or setChecked themselves.
 */
package help.nacodex.app.ui

import android.content.Context
import android.view.Gravity
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Checkable
import android.widget.CompoundButton

import androidx.appcompat.widget.AppCompatTextView

import help.nacodex.app.R

class NxChip(ctx: Context) : AppCompatTextView(ctx), Checkable {
    private var checkedState = false
    /**
     * It is called only from setChecked, after the drawable state is refreshed, and only when the
     * value really changes.
     */
    var onCheckedChange: ((Boolean) -> Unit)? = null

    init {
        gravity = Gravity.CENTER
        isClickable = true
        isFocusable = true
        Nx.style(this, TextLevel.SECONDARY)
        val padH = Tok.px(ctx, R.dimen.nx_space_4)
        setPadding(padH, Tok.px(ctx, R.dimen.nx_space_1), padH, Tok.px(ctx, R.dimen.nx_space_1))
        minHeight = Tok.px(ctx, R.dimen.nx_chip_height_checkout)
        minimumHeight = minHeight
        minWidth = Tok.px(ctx, R.dimen.nx_touch_min)

        val accent = Tok.accent(ctx)
        background = NxFrameDrawable(
            fill = Tok.states(
                Tok.c(ctx, R.color.nx_card),
                Tok.c(ctx, R.color.nx_card2),
                Tok.accentContainer(ctx),
                Tok.c(ctx, R.color.nx_card2),
            ),
            stroke = Tok.states(
                Tok.c(ctx, R.color.nx_border_strong),
                selected = accent,
                disabled = Tok.c(ctx, R.color.nx_muted),
            ),
            strokePx = Tok.pxf(ctx, R.dimen.nx_stroke),
            cornerPx = 0f,
            capsule = true,
            checkedStrokePx = Tok.pxf(ctx, R.dimen.nx_stroke_selected),
        )
        setTextColor(Tok.states(
            Tok.c(ctx, R.color.nx_text),
            selected = accent,
            disabled = Tok.c(ctx, R.color.nx_dim),
        ))
    }

    override fun isChecked(): Boolean = checkedState

    override fun setChecked(checked: Boolean) {
        if (checked == checkedState) return
        checkedState = checked
        // Rebuilds the drawable state through onCreateDrawableState so the background and text
        // colours pick up state_checked.
        refreshDrawableState()
        onCheckedChange?.invoke(checked)
    }

    override fun toggle() = setChecked(!checkedState)

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        // Reporting the class as CompoundButton lets accessibility services announce the chip as a
        // checkable control with its checked value.
        info.className = CompoundButton::class.java.name
        info.isCheckable = true
        info.isChecked = checkedState
    }

    override fun onInitializeAccessibilityEvent(event: AccessibilityEvent) {
        super.onInitializeAccessibilityEvent(event)
        event.className = CompoundButton::class.java.name
        event.isChecked = checkedState
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Asking for one extra slot leaves room for state_checked, which mergeDrawableStates
        // writes into the array returned by super.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (checkedState) mergeDrawableStates(drawableState, intArrayOf(android.R.attr.state_checked))
        return drawableState
    }
}
