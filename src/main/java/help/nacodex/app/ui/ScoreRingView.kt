/*
 * Draws a circular score gauge: a full track in the card2 colour, a coloured arc for the score's
 * share of 1000 starting at the top, and the number centred inside. set stores the clamped score
 * and the arc colour, then requests a redraw. onDraw reads both of these. The arc's colour is only
 * assigned in set.
 */
package help.nacodex.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.widget.LinearLayout
import help.nacodex.app.R

/**
 * Score ring: base track + a coloured arc in proportion to the score (0-1000) + a centred mono number.
 * When the number is too wide it shrinks step by step between the max and min text sizes.
 */
class ScoreRingView(ctx: Context) : View(ctx) {
    private var score: Int = 0

    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Tok.c(ctx, R.color.nx_card2)
    }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val numeral = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Nx.typeface(500, true)
        color = Tok.c(ctx, R.color.nx_text)
    }
    private val box = RectF()

    init {
        layoutParams = LinearLayout.LayoutParams(
            Tok.px(ctx, R.dimen.nx_score_ring),
            Tok.px(ctx, R.dimen.nx_score_ring)
        )
        val stroke = Tok.pxf(ctx, R.dimen.nx_score_ring_stroke)
        track.strokeWidth = stroke
        ring.strokeWidth = stroke
    }

    /** @param band colour resource of the arc */
    fun set(score: Int, band: Int) {
        // Clamps the score so the arc never exceeds a full turn; for example, 1200 is shown as
        // 1000.
        this.score = score.coerceIn(0, 1000)
        ring.color = Tok.c(context, band)
        contentDescription = context.getString(R.string.ord_score) + ": " + this.score
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val stroke = ring.strokeWidth
        // Insets the oval by half the stroke width, so the stroke's outer edge meets the view
        // bounds instead of being clipped.
        box.set(stroke / 2, stroke / 2, width - stroke / 2, height - stroke / 2)
        canvas.drawOval(box, track)
        // A start angle of -90 is twelve o'clock, and the sweep runs clockwise: a score of 250
        // gives 90 degrees, a quarter ring.
        val sweep = 360f * score / 1000f
        canvas.drawArc(box, -90f, sweep, false, ring)

        val text = score.toString()
        val maxW = width - stroke * 2 - Tok.dpf(context, 12f)
        var size = resources.getDimension(R.dimen.nx_text_score_max)
        numeral.textSize = size
        // Shrinks the text 1 px at a time until it fits inside the ring or the size is no longer
        // above the minimum. The fitting width leaves one stroke width on each side plus 12 dp.
        while (numeral.measureText(text) > maxW && size > resources.getDimension(R.dimen.nx_text_score_min)) {
            size -= 1f
            numeral.textSize = size
        }
        // ascent is negative and descent positive, so this baseline puts the glyphs' vertical
        // middle at the view centre.
        val baseline = height / 2f - (numeral.descent() + numeral.ascent()) / 2f
        canvas.drawText(text, width / 2f, baseline, numeral)
    }
}
