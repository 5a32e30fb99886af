/*
 * getSize reserves space and draw paints the icon, and both place the icon's top the same way from
 * the cap middle, so the drawn icon fits the space reserved. Width and height come from
 * icon.bounds, so the bounds must be set first.
 */
package help.nacodex.app.screens

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.style.ReplacementSpan

/**
 * Draws an icon vertically CENTERED on the text's cap height (the middle of
 * an "H"), instead of sitting it on the baseline.
 *
 * The line metrics are widened where needed so the centered icon stays inside
 * the row: ascent/descent cover the icon, top/bottom never sit inside them.
 */
internal class CenteredIconSpan(private val icon: Drawable) : ReplacementSpan() {

    private val cap = Rect()

    private fun capMiddle(paint: Paint): Int {
        paint.getTextBounds("H", 0, 1, cap)
        // Text bounds are relative to the baseline, so the middle is negative: a top of -14 and
        // bottom of 0 give -7.
        return (cap.top + cap.bottom) / 2
    }

    override fun getSize(
        paint: Paint,
        text: CharSequence?,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?
    ): Int {
        if (fm != null) {
            val pm = paint.fontMetricsInt
            val height = icon.bounds.height()
            // With a cap middle of -7 and a height of 20, iconTop is -17. The ascent becomes at
            // most -17 and the descent at least 3.
            val iconTop = capMiddle(paint) - height / 2
            fm.ascent = minOf(pm.ascent, iconTop)
            fm.top = minOf(pm.top, fm.ascent)
            fm.descent = maxOf(pm.descent, iconTop + height)
            fm.bottom = maxOf(pm.bottom, fm.descent)
        }
        return icon.bounds.width()
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence?,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        canvas.save()
        // Here y is the baseline, so this matches the iconTop in getSize; the top argument is
        // shadowed and not read.
        val top = y + capMiddle(paint) - icon.bounds.height() / 2
        canvas.translate(x, top.toFloat())
        icon.draw(canvas)
        // restore undoes the translation so that later drawing on the canvas is not shifted.
        canvas.restore()
    }
}
