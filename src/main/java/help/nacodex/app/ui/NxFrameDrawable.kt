/*
 * Draws a filled shape with an optional stroke, colored from ColorStateLists that follow the
 * drawable state. Bounds changes and stroke-width changes call rebuild, which caches the fill and
 * stroke paths, and draw only paints those cached paths. applyState resolves the colors, scaled by
 * the drawable alpha, and picks the stroke width, which can differ when the state is checked or
 * selected.
 */
package help.nacodex.app.ui

import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.DashPathEffect
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

import help.nacodex.app.core.NxShape

/**
 * Nacodex frame drawable: fill + stroke + rounded rectangle or capsule shape.
 *
 *   * [cornerPx] is the radius of every corner, capped at half the shorter side; when
 *     [capsule] is true the capsule shape is used.
 *   * [dashed] draws the stroke dashed.
 *   * [checkedStrokePx] is the stroke width when the state includes state_checked or
 *     state_selected.
 */
class NxFrameDrawable(
    private var fill: ColorStateList,
    private var stroke: ColorStateList? = null,
    private val strokePx: Float = 0f,
    private val cornerPx: Float = 0f,
    private val capsule: Boolean = false,
    private val dashed: Boolean = false,
    private val checkedStrokePx: Float = strokePx,
    /** Inner margin applied to the bounds before the shape is built. */
    private val inset: Float = 0f,
) : Drawable() {

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private var fillPath = Path()
    private var strokePath = Path()
    /**
     * This is the width actually in use, and applyState switches it between strokePx and
     * checkedStrokePx.
     */
    private var currentStrokePx = strokePx
    private var alphaValue = 255

    init {
        // With strokePx 2, the pattern is dashes of 12 and gaps of 8.
        if (dashed && strokePx > 0f) {
            // Dash and gap proportional to the stroke width: dashes of 6× and gaps of 4×.
            strokePaint.pathEffect = DashPathEffect(
                floatArrayOf(strokePx * 6f, strokePx * 4f), 0f,
            )
        }
        // Sets the initial paint colors and stroke width, so the paints do not wait for the first
        // state change.
        applyState(state)
    }

    fun setFill(c: ColorStateList) { fill = c; applyState(state); invalidateSelf() }
    fun setStroke(c: ColorStateList?) { stroke = c; applyState(state); invalidateSelf() }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds); rebuild()
    }

    private fun rebuild() {
        val b = bounds
        val l = b.left + inset; val t = b.top + inset
        val w = b.width() - inset * 2; val h = b.height() - inset * 2
        // An inset that uses up the bounds leaves both paths empty, so draw paints nothing.
        if (w <= 0 || h <= 0) { fillPath = Path(); strokePath = Path(); return }
        val ring = shape(w, h); ring.offset(l, t); fillPath = ring
        // The stroke path is shrunk by the stroke width and shifted by half of it, so the centered
        // stroke stays inside the fill outline. With w 100 and stroke 4, the path spans 2..98 and
        // the stroke covers 0..100.
        strokePath = if (currentStrokePx > 0f && w > currentStrokePx && h > currentStrokePx) {
            val inner = shape(w - currentStrokePx, h - currentStrokePx)
            inner.offset(l + currentStrokePx / 2f, t + currentStrokePx / 2f); inner
        } else Path()
    }

    private fun shape(w: Float, h: Float): Path {
        if (capsule) return NxShape.capsule(w, h)
        // The clamp runs on each call, so the smaller stroke shape has its radius limited by its
        // own size.
        val r = minOf(cornerPx, minOf(w, h) / 2f)
        return NxShape.frame(w, h, r, r, r, r)
    }

    override fun draw(canvas: Canvas) {
        // The top byte is the alpha, and fully transparent paints are skipped.
        if (fillPaint.color ushr 24 != 0) canvas.drawPath(fillPath, fillPaint)
        if (currentStrokePx > 0f && stroke != null && strokePaint.color ushr 24 != 0)
            canvas.drawPath(strokePath, strokePaint)
    }

    /**
     * A checkedStrokePx that differs from strokePx makes the drawable stateful even with plain
     * colors, so checked and selected changes reach onStateChange.
     */
    override fun isStateful() = fill.isStateful || (stroke?.isStateful == true) ||
            checkedStrokePx != strokePx

    override fun onStateChange(state: IntArray): Boolean = applyState(state)

    private fun applyState(state: IntArray): Boolean {
        val f = withAlpha(fill.getColorForState(state, fill.defaultColor))
        val s = stroke?.let { withAlpha(it.getColorForState(state, it.defaultColor)) } ?: 0
        // Checked or selected state uses checkedStrokePx.
        val target = if (state.contains(android.R.attr.state_checked) ||
            state.contains(android.R.attr.state_selected)) checkedStrokePx else strokePx
        // Returning true lets Drawable.setState invalidate. The paths are rebuilt only when the
        // stroke width changes.
        val changed = f != fillPaint.color || s != strokePaint.color || target != currentStrokePx
        fillPaint.color = f; strokePaint.color = s
        if (target != currentStrokePx) {
            currentStrokePx = target
            strokePaint.strokeWidth = target
            rebuild()
        } else {
            strokePaint.strokeWidth = target
        }
        return changed
    }

    private fun withAlpha(color: Int): Int {
        if (alphaValue == 255) return color
        // Scales the color's own alpha by the drawable alpha and keeps the RGB bits: a color alpha
        // of 200 with alphaValue 128 gives 100.
        val a = (color ushr 24) * alphaValue / 255
        return (a shl 24) or (color and 0x00FFFFFF)
    }

    override fun getAlpha() = alphaValue
    /**
     * Reapplying the state recomputes both paint colors with the new alpha.
     */
    override fun setAlpha(alpha: Int) { alphaValue = alpha.coerceIn(0, 255); applyState(state); invalidateSelf() }
    override fun setColorFilter(colorFilter: ColorFilter?) {
        fillPaint.colorFilter = colorFilter; strokePaint.colorFilter = colorFilter; invalidateSelf()
    }
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    override fun getOutline(outline: Outline) {
        val b = bounds
        // The outline uses the integer bounds with the inset truncated by toInt. A non-capsule
        // radius is clamped against the full bounds.
        val r = if (capsule) minOf(b.width(), b.height()) / 2f
        else minOf(cornerPx, minOf(b.width(), b.height()) / 2f)
        outline.setRoundRect(b.left + inset.toInt(), b.top + inset.toInt(),
            b.right - inset.toInt(), b.bottom - inset.toInt(), r)
        // Alpha 1 marks the outline as fully opaque for shadow casting.
        outline.alpha = 1f
    }
}
