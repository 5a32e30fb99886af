package help.nacodex.app.ui

import android.os.Looper
import android.os.SystemClock
import android.view.ContextThemeWrapper
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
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

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A real finger tap: down and up, then the posted click runs. */
    private fun tap(v: View) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2f, 2f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 2f, 2f, 0))
        idle()
    }

    @Test
    fun kitPartsWorkUnderTheAppThemeAndTheGoldOverlay() {
        val a = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        var runs = 0
        val go = Nx.button(a, ButtonKind.PRIMARY, "Go") { runs++ }
        val off = Nx.button(a, ButtonKind.PRIMARY, "Off") { runs += 10 }.apply { isEnabled = false }
        val chip = Nx.chip(a, "Filter").apply { setOnClickListener { toggle() } }
        val doc = Nx.col(a)
        Markdown.render(a, doc, "# Guide\n- one\n- two\n```\nval x = 1\n```\nEnd")
        a.setContentView(Nx.col(a).apply { addFull(go); addFull(off); addFull(chip); addFull(doc) })
        idle()

        tap(go); tap(off)
        assertEquals(1, runs)
        tap(chip); assertTrue(chip.isChecked)
        tap(chip); assertFalse(chip.isChecked)

        // heading, two bullets, the code block (a nested card) and the closing paragraph
        assertEquals(5, doc.childCount)
        assertEquals("Guide", (doc.getChildAt(0) as TextView).text.toString())
        assertEquals("• one", (doc.getChildAt(1) as TextView).text.toString())
        assertEquals("• two", (doc.getChildAt(2) as TextView).text.toString())
        assertEquals("val x = 1", ((doc.getChildAt(3) as LinearLayout).getChildAt(0) as TextView).text.toString())

        val gold = ContextThemeWrapper(a, R.style.ThemeOverlay_NacodexHelp_Gold)
        assertFalse(Tok.isGold(a))
        assertTrue(Tok.isGold(gold))
        assertEquals(Tok.c(a, R.color.nx_blue), Tok.accent(a))
        assertEquals(Tok.c(a, R.color.nx_gold), Tok.accent(gold))

        assertEquals("2 KB", Fmt.size(2048))
        assertTrue(Fmt.size(50L shl 20), Fmt.size(50L shl 20).endsWith(" MB"))
    }
}
