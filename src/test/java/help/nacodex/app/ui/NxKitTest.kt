/*
 * Checks the app's UI kit inside real activities under Robolectric: buttons, a chip, Markdown
 * rendering, the gold accent and the root bar's notification badge. Each part is checked by pixel
 * colour, click counts and child views. screen() sets up an activity, fills a column and installs
 * it with setScreen before idling the main looper, so later checks see laid-out views. fillOf
 * reads real colours only because NATIVE graphics mode draws actual pixels.
 */
package help.nacodex.app.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import help.nacodex.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NxKitTest {
    /**
     * Both subclasses switch needsSession off. Gold differs only by goldJourney, which the test
     * expects to turn the accent from blue to gold.
     */
    class Plain : NxActivity() { override val needsSession = false }
    class Gold : NxActivity() { override val needsSession = false; override val goldJourney = true }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Builds a screen through setScreen under the activity's theme. */
    private fun <A : NxActivity> screen(cls: Class<A>, fill: (NxActivity, LinearLayout) -> Unit): A {
        val a = Robolectric.buildActivity(cls).setup().get()
        val body = a.column()
        fill(a, body)
        a.setScreen(a.pushedBar("Kit"), body)
        // Idling runs the posted layout work, so the views have non-zero widths and heights when
        // fillOf creates its bitmap.
        idle()
        return a
    }

    /** A real finger tap: down and up, then the posted click runs. */
    private fun tap(v: View) {
        // The point 2,2 lies inside the view, and 20 ms between down and up keeps the gesture a
        // tap. The view posts its click on ACTION_UP, which is why idle() follows.
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2f, 2f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 2f, 2f, 0))
        idle()
    }

    /** The drawn colour near the view's start edge, clear of its label. */
    private fun fillOf(v: View): Int {
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        // Sampling at one eighth of the width and half the height reads the fill left of the
        // label. For a 200-pixel-wide view, that is x 25.
        return b.getPixel(v.width / 8, v.height / 2)
    }

    @Test
    fun kitPartsWorkUnderTheAppThemeAndTheGoldOverlay() {
        var runs = 0
        lateinit var go: NxButton
        lateinit var off: NxButton
        lateinit var chip: NxChip
        val doc = arrayOfNulls<LinearLayout>(1)
        val a = screen(Plain::class.java) { ctx, body ->
            go = Nx.button(ctx, ButtonKind.PRIMARY, "Go") { runs++ }
            // The disabled button adds 10 when clicked, so a final runs of exactly 1 proves that
            // only Go's click ran.
            off = Nx.button(ctx, ButtonKind.PRIMARY, "Off") { runs += 10 }.apply { isEnabled = false }
            chip = Nx.chip(ctx, "Filter").apply { setOnClickListener { toggle() } }
            doc[0] = Nx.col(ctx)
            Markdown.render(ctx, doc[0]!!, "# Guide\n- one\n- two\n```\nval x = 1\n```\nEnd")
            body.addFull(go); body.addFull(off); body.addFull(chip); body.addFull(doc[0]!!)
        }
        // Under the plain theme the primary button draws nx_blue. goldGo below draws nx_gold_fill,
        // not the nx_gold accent.
        assertEquals(Tok.c(a, R.color.nx_blue), fillOf(go))
        tap(go); tap(off)
        assertEquals(1, runs)
        tap(chip); assertTrue(chip.isChecked)
        tap(chip); assertFalse(chip.isChecked)

        // heading, two bullets, the code block (a nested card) and the closing paragraph
        val md = doc[0]!!
        assertEquals(5, md.childCount)
        assertEquals("Guide", (md.getChildAt(0) as TextView).text.toString())
        assertEquals("• one", (md.getChildAt(1) as TextView).text.toString())
        assertEquals("• two", (md.getChildAt(2) as TextView).text.toString())
        // The fenced block renders as a nested LinearLayout whose first child holds the code text
        // without the fence lines.
        assertEquals("val x = 1", ((md.getChildAt(3) as LinearLayout).getChildAt(0) as TextView).text.toString())

        lateinit var goldGo: NxButton
        val g = screen(Gold::class.java) { ctx, body ->
            goldGo = Nx.button(ctx, ButtonKind.PRIMARY, "Go").also { body.addFull(it) }
        }
        assertFalse(Tok.isGold(a))
        assertTrue(Tok.isGold(g))
        assertEquals(Tok.c(a, R.color.nx_blue), Tok.accent(a))
        assertEquals(Tok.c(g, R.color.nx_gold), Tok.accent(g))
        assertEquals(Tok.c(g, R.color.nx_gold_fill), fillOf(goldGo))

        // the root bar's bell: the count badge caps at 99+ and the bell speaks the count
        val (bar, setCount) = a.rootBar {}
        // The bell is taken as the bar's last child. It is a FrameLayout whose first child carries
        // the content description and whose second is the badge text.
        val bell = (bar as LinearLayout).getChildAt(bar.childCount - 1) as android.widget.FrameLayout
        // 150 shows as 99+ in the badge, while the description still states 150. A count of 0
        // hides the badge with GONE.
        setCount(150)
        assertEquals("99+", (bell.getChildAt(1) as TextView).text.toString())
        assertEquals(a.getString(R.string.cd_notifications_count, 150), bell.getChildAt(0).contentDescription)
        setCount(0)
        assertEquals(View.GONE, bell.getChildAt(1).visibility)

        // 2048 bytes gives 2 KB. 50 shl 20 is 52,428,800 bytes and is checked only for its MB
        // suffix; the text is passed as the assertion message so a failure shows it.
        assertEquals("2 KB", Fmt.size(2048))
        assertTrue(Fmt.size(50L shl 20), Fmt.size(50L shl 20).endsWith(" MB"))
    }
}
