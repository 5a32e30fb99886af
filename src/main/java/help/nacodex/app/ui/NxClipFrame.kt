/*
 * Clips the children of this FrameLayout to a rounded frame or squircle path while they draw. The
 * setters only store the settings and invalidate. The path is built lazily in dispatchDraw and
 * cached for the current size.
 */
package help.nacodex.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet
import android.widget.FrameLayout

import help.nacodex.app.core.NxShape

/**
 * Frame that clips its content to a rounded frame or to a squircle. With neither a radius nor a
 * squircle it draws the content unclipped.
 */
class NxClipFrame @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    private var cornerPx = 0f
    private var squircle = false
    private var clip: Path? = null
    private var builtW = -1
    private var builtH = -1

    fun setCornerPx(px: Float) {
        if (px == cornerPx) return
        // Setting builtW to -1 forces a rebuild on the next clipped draw, because that draw only
        // runs when the width is positive.
        cornerPx = px; builtW = -1; invalidate()
    }

    fun setSquircle(on: Boolean) {
        if (on == squircle) return
        squircle = on; builtW = -1; invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        val w = width; val h = height
        if ((!squircle && cornerPx <= 0f) || w <= 0 || h <= 0) {
            super.dispatchDraw(canvas); return
        }
        if (w != builtW || h != builtH || clip == null) {
            clip = if (squircle) {
                NxShape.squircle(w.toFloat(), h.toFloat())
            } else {
                // The radius is capped at half the shorter side, so a 100×40 view with cornerPx 30
                // gets 20.
                val cr = minOf(cornerPx, minOf(w, h) / 2f)
                NxShape.frame(w.toFloat(), h.toFloat(), cr, cr, cr, cr)
            }
            builtW = w; builtH = h
        }
        val p = clip ?: run { super.dispatchDraw(canvas); return }
        // Restoring to the saved count keeps the clip from affecting anything drawn after the
        // children.
        val n = canvas.save()
        canvas.clipPath(p)
        super.dispatchDraw(canvas)
        canvas.restoreToCount(n)
    }

}
