/*
 * Renders markdown in GuideActivity. The bundled AUDIT_PREP_GUIDE.md asset must show every heading
 * as text. A report file written under the cache directory and opened with Nav.reportFile must
 * show its content, and its copy button must put the raw markdown on the clipboard.
 */
package help.nacodex.app.screens

import android.content.ClipboardManager
import help.nacodex.app.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GuideActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun bundledGuideShowsItsHeadings() {
        val md = app.assets.open("AUDIT_PREP_GUIDE.md").bufferedReader().readText()
        // Headings are the lines starting with #, with leading hashes and spaces removed; for
        // example "## Findings" becomes "Findings".
        val headings = md.lines().filter { it.startsWith("#") }.map { it.trimStart('#').trim() }
        val root = Robolectric.buildActivity(GuideActivity::class.java,
            Nav.guide(app, "AUDIT_PREP_GUIDE.md", "Prep")).setup().get().window.decorView
        // Every heading must be visible before the wait ends.
        ScreenKit.until(root) { headings.all { it in ScreenKit.texts(root) } }
    }

    @Test fun reportFileOffersCopy() {
        val md = "# Report ord_3\n\n## Findings\n\n- one\n"
        // The file is written to cacheDir/report/ord_3.md, and the screen is given that file as a
        // relative path starting with "..".
        File(app.cacheDir, "report").apply { mkdirs() }.resolve("ord_3.md").writeText(md)
        val act = Robolectric.buildActivity(GuideActivity::class.java,
            Nav.reportFile(app, "../report/ord_3.md", "Report")).setup().get()
        val root = act.window.decorView
        ScreenKit.until(root) { "Findings" in ScreenKit.texts(root) }
        ScreenKit.tap(root, app.getString(R.string.core_copy_report))
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        // The clip must equal the file's markdown exactly, heading marks included, not the
        // rendered text.
        assertEquals(md, clip.getItemAt(0).text.toString())
    }
}
