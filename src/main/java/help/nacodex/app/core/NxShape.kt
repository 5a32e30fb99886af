package help.nacodex.app.core

import android.graphics.Path

/**
 * Squircle-style paths built from four cubic Beziers with fixed, normalized (0..1)
 * control points, scaled to the given (w, h).
 */
object NxShape {
  /** Symmetric squircle. */
  fun squircle(w: Float, h: Float): Path {
    val p = Path()
    p.moveTo(MID.x(w), 1f.y(h))
    p.cubicTo(S1C1X.x(w), S1C1Y.y(h), S1C2X.x(w), S1C2Y.y(h), 0f.x(w), 0.5f.y(h))
    p.cubicTo(S2C1X.x(w), S2C1Y.y(h), S2C2X.x(w), S2C2Y.y(h), MID.x(w), 0f.y(h))
    p.cubicTo(S3C1X.x(w), S3C1Y.y(h), S3C2X.x(w), S3C2Y.y(h), 1f.x(w), 0.5f.y(h))
    p.cubicTo(S4C1X.x(w), S4C1Y.y(h), S4C2X.x(w), S4C2Y.y(h), MID.x(w), 1f.y(h))
    p.close()
    return p
  }

  /** Capsule: a centred squircle when square or tall, otherwise a frame with half-height corners. */
  fun capsule(w: Float, h: Float): Path {
    if (w <= h) {
      // square-or-tall → reuse the squircle, centred vertically
      val p = squircle(w, w)
      p.offset(0f, (h - w) / 2f)
      return p
    }
    // wide → frame with corner radius = h/2
    return frame(w, h, h / 2f, h / 2f, h / 2f, h / 2f)
  }

  /** Frame with its own radius per corner: top-left/top-right/bottom-right/bottom-left. */
  fun frame(w: Float, h: Float, tl: Float, tr: Float, br: Float, bl: Float): Path {
    val p = Path()
    p.moveTo(tl, 0f)
    p.lineTo(w - tr, 0f); corner(p, tr, w - tr * 2, 0f, 0.90463f, -0.00001f, 1.0006f, 0.10361f, 1f, 0.5f)
    p.lineTo(w, h - br); corner(p, br, w - br * 2, h - br * 2, 1.0006f, 0.89639f, 0.90463f, 1.00001f, 0.5f, 1f)
    p.lineTo(bl, h); corner(p, bl, 0f, h - bl * 2, 0.09539f, 0.99999f, -0.00058f, 0.89638f, 0f, 0.5f)
    p.lineTo(0f, tl); corner(p, tl, 0f, 0f, -0.00058f, 0.10362f, 0.09539f, 0.00001f, 0.5f, 0f)
    p.close()
    return p
  }

  // ---- internal: scale a 0..1 control point by the corner's diameter, then offset to the corner's origin.
  private fun corner(p: Path, r: Float, ox: Float, oy: Float, c1x: Float, c1y: Float, c2x: Float, c2y: Float, ex: Float, ey: Float) {
    val s = r * 2f
    p.cubicTo(ox + c1x * s, oy + c1y * s, ox + c2x * s, oy + c2y * s, ox + ex * s, oy + ey * s)
  }

  // Normalized squircle control points.
  private const val MID = 0.50001f
  private const val S1C1X = 0.09539f; private const val S1C1Y = 0.99999f
  private const val S1C2X = -0.00058f; private const val S1C2Y = 0.89638f
  private const val S2C1X = -0.00058f; private const val S2C1Y = 0.10362f
  private const val S2C2X = 0.09539f;  private const val S2C2Y = 0.00001f
  private const val S3C1X = 0.90463f;  private const val S3C1Y = -0.00001f
  private const val S3C2X = 1.0006f;   private const val S3C2Y = 0.10361f
  private const val S4C1X = 1.0006f;   private const val S4C1Y = 0.89639f
  private const val S4C2X = 0.90463f;  private const val S4C2Y = 1.00001f
}

private fun Float.x(w: Float): Float = this * w
private fun Float.y(h: Float): Float = this * h
