package help.nacodex.app.screens

import android.os.Bundle
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import help.nacodex.app.R
import help.nacodex.app.ui.Markdown
import help.nacodex.app.ui.Nx
import help.nacodex.app.ui.NxActivity
import help.nacodex.app.ui.NxStates
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Renders a markdown document, either a bundled asset or a cached report,
 * as native content through [Markdown].
 *
 * Inputs via intent extras: an asset path or a report file name, and an
 * optional title. A report source gains a copy action in the top bar.
 */
class GuideActivity : NxActivity() {
    override val needsSession = false

    private lateinit var body: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val title = intent.getStringExtra(Nav.EXTRA_TITLE) ?: getString(R.string.prep_read_guide)
        body = column()
        body.addView(NxStates.skeleton(this, 4)) // skeleton while loading

        val asset = intent.getStringExtra(Nav.EXTRA_ASSET)
        val file = intent.getStringExtra(Nav.EXTRA_FILE)
        val isReport = (asset == null && file != null) // reports only

        var loaded: String? = null
        val copy = Nx.iconButton(
            this, R.drawable.ic_nx_copy, getString(R.string.core_copy_report)
        ) { loaded?.let { copyReportText(it) } }

        val bar = if (isReport) pushedBar(title, false, copy) else {
            pushedBar(title)
        }
        setScreen(bar, body)
        if (asset == null && file == null) return

        lifecycleScope.launch {
            val text = withContext(Dispatchers.IO) {
                try {
                    if (asset != null) { // bundled asset: off the main thread
                        assets.open(asset).use { String(it.readBytes(), Charsets.UTF_8) }
                    } else {
                        // report: only the file name is used, resolved under cacheDir/report
                        val f = File(File(cacheDir, "report"), File(file ?: "").name)
                        if (f.isFile) f.readText(Charsets.UTF_8) else null
                    }

                } catch (_: Exception) {
                    null
                }
            }

            body.removeAllViews() // replace skeleton
            if (text == null) {
                body.addView(NxStates.error(this@GuideActivity, getString(R.string.core_err_generic), null))
            } else {
                loaded = text
                Markdown.render(this@GuideActivity, body, text, isReport)
            }
        }
    }
}
