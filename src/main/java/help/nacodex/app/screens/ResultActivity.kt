/*
 * Shows one audit report, fetched by the id passed in the launching intent. onCreate builds a
 * placeholder body and a footer with open and copy buttons, then load fetches the report and
 * either stores it and calls render or swaps in a not-available or error state. render rebuilds
 * the whole body from the stored report on every call, including after a severity tile is tapped,
 * so the set of shown severities is the only filter state; onSaveInstanceState keeps it across
 * recreation. openReport writes the markdown to a cache file or falls back to the report URL.
 */
package help.nacodex.app.screens

import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import help.nacodex.app.R
import help.nacodex.app.bridge.ClaudeBridge
import help.nacodex.app.data.AuditResult
import help.nacodex.app.data.Finding
import help.nacodex.app.data.Severity
import help.nacodex.app.net.ApiError
import help.nacodex.app.net.ApiResult
import help.nacodex.app.ui.ButtonKind
import help.nacodex.app.ui.CardKind
import help.nacodex.app.ui.IconTone
import help.nacodex.app.ui.Markdown
import help.nacodex.app.ui.Nx
import help.nacodex.app.ui.NxActivity
import help.nacodex.app.ui.NxMessages
import help.nacodex.app.ui.NxStates
import help.nacodex.app.ui.ScoreRingView
import help.nacodex.app.ui.TextLevel
import help.nacodex.app.ui.Tok
import help.nacodex.app.ui.addFull
import java.io.File
import kotlinx.coroutines.launch

/**
 * One finished audit: verdict + compliance score + per-severity findings, the
 * rendered full report, and an "Ask Claude" handoff per finding.
 */
class ResultActivity : NxActivity() {

    /**
     * Set once from the intent extra; it is the fetch key, the bar title and the source of the
     * cache file name.
     */
    private lateinit var id: String
    private lateinit var body: LinearLayout
    private lateinit var openBtn: View
    private lateinit var copyBtn: View

    /**
     * Null until load succeeds; openReport and copyReport read it, and render does nothing while
     * it is null.
     */
    private var report: AuditResult? = null
    /**
     * Starts with every severity, so all findings are listed on first open; the tile toggle adds
     * and removes entries.
     */
    private val shown = HashSet(Severity.values().toList())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val key = intent.getStringExtra(Nav.EXTRA_ID)
        // A missing id closes the screen before any lateinit field is touched.
        if (key == null) { finish(); return }
        id = key
        // Saved names that match no Severity are dropped by mapNotNull, so an array holding one
        // valid and one stale name restores just the valid one; an empty saved array leaves every
        // finding hidden.
        savedInstanceState?.getStringArray(K_SHOWN)?.let { saved ->
            shown.clear()
            saved.mapNotNull { n -> Severity.values().find { it.name == n } }
                .forEach(shown::add)  // re-rotation must not reset the filter chips
        }

        body = column()
        // Four skeleton placeholders stand in until load clears the body.
        body.addView(NxStates.skeleton(this, 4))

        val footer = Nx.row(this)

        openBtn = Nx.button(
            this, ButtonKind.SECONDARY, getString(R.string.ord_open_report)
        ) { openReport() }.icon(R.drawable.ic_nx_external)
            .also { it.contentDescription = getString(R.string.ord_open_report) + ", " + getString(R.string.cd_open_external) }
        footer.addView(openBtn, Nx.weight())

        copyBtn = Nx.iconButton(
            this, R.drawable.ic_nx_copy, getString(R.string.core_copy_report),
            IconTone.PLAIN,
        ) { copyReport() }
        footer.addView(copyBtn, LinearLayout.LayoutParams(
            Tok.px(this, R.dimen.nx_icon_button), Tok.px(this, R.dimen.nx_icon_button)
        ).apply { marginStart = Tok.px(this@ResultActivity, R.dimen.nx_space_2) })
        copyBtn.isEnabled = false // enabled once the report has actually rendered

        // Body and footer are installed before load, so load's removeAllViews acts on the body
        // already on screen.
        setScreen(pushedBar(id, true), body, footer)
        load()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArray(K_SHOWN, shown.map { it.name }.toTypedArray())
    }

    /**
     * A restored session triggers a fresh fetch.
     */
    override fun onSessionRestored() = load()

    fun load() {
        loading(true)
        lifecycleScope.launch {
            val result = gateway.report(id)
            // Loading is switched off and the body cleared before either outcome is added, so the
            // skeleton or an earlier error never stays beside the new content.
            loading(false)
            body.removeAllViews()
            when (result) {
                is ApiResult.Ok -> { report = result.value; render() }
                is ApiResult.Err -> body.addFull(if (result.error.isNotAvailable) {
                    NxStates.notAvailable(this@ResultActivity,
                        getString(R.string.core_report_not_available))
                } else {
                    NxStates.error(this@ResultActivity,
                        NxMessages.of(this@ResultActivity, result.error),
                        if (result.error.kind == ApiError.Kind.NOT_FOUND) null
                        else ResultActivityRetryLoad(this@ResultActivity))
                })
            }
        }
    }

    private fun render() {
        // Clearing first matters because render runs again on each tile toggle; without it the
        // content would be appended twice.
        val r = report ?: return
        body.removeAllViews()
        // Copy is enabled only here, so it stays off while loading and after a failed fetch.
        copyBtn.isEnabled = true

        // Hidden only when there is neither a local report nor a report URL.
        openBtn.visibility = if (r.reportMarkdown == null &&
            r.fullReportUrl?.isNotBlank() != true
        ) View.GONE else View.VISIBLE

        // Verdict + compliance score share one card; without a score the
        // verdict falls back to a "not scored" text.
        val score = r.complianceScore
        // The first element of Tok.band is used as a string resource for the fallback verdict; the
        // second is handed to the score ring.
        val tone = score?.let { Tok.band(it).first }
        val summary = Nx.card(this)
        val head = Nx.row(this)
        if (score != null) head.addView(ScoreRingView(this).also {
            it.set(score, Tok.band(score).second)
        })
        val words = Nx.col(this)
        // Start padding is added only when the ring sits before the words, keeping the text flush
        // with the card edge otherwise.
        words.setPadding(if (score != null) Tok.px(this, R.dimen.nx_space_4) else 0, 0, 0, 0)
        words.addView(Nx.text(
            this, TextLevel.DISPLAY, r.verdict.ifBlank { getString(tone ?: R.string.core_not_scored) },
        ))
        words.addView(Nx.text(
            this, TextLevel.META, getString(R.string.ord_score), R.color.nx_dim,
        ))
        head.addView(words, Nx.weight()) // push the words to the trailing edge
        summary.addView(head)
        // Blank parts are filtered out before joining; with depth "quick", three files and a blank
        // timestamp the line reads "quick · 3 files". take(16) keeps at most the first 16
        // characters of generatedAt.
        val meta = listOf(
            r.depth,
            summary.resources.getQuantityString(R.plurals.pl_files, r.filesAudited,
                r.filesAudited),
            r.generatedAt.take(16),
        ).filter { it.isNotBlank() }.joinToString(" · ")
        summary.addFull(Nx.text(this, TextLevel.META, meta, R.color.nx_dim, true),
            R.dimen.nx_space_3)
        body.addFull(summary)

        // Without parsed findings the count tiles are shown but not toggleable.
        val hasFindings = !(r.findings.isEmpty() && r.reportMarkdown != null)
        // Flips the severity in shown and re-renders the whole body.
        val toggle: ((Severity) -> Unit)? = if (hasFindings) { sev ->
            if (sev in shown) shown.remove(sev) else shown.add(sev)
            render()
        } else null
        // A null selection set is passed when the tiles cannot be toggled.
        body.addFull(OrderDetailActivity.countTiles(
            this, r.counts, if (hasFindings) shown else null, toggle,
        ), R.dimen.nx_card_gap)

        val md = r.reportMarkdown
        // This branch returns early, so the severity filter and per-finding rows never apply to a
        // markdown-only report.
        if (r.findings.isEmpty() && md != null) {
            // No structured finding list: the full report leads.
            body.addFull(Nx.label(this, getString(R.string.ord_findings)),
                R.dimen.nx_section_gap)
            val card = Nx.card(this)
            Markdown.render(this, card, md, true)
            body.addFull(card)
            // Offer asking about the whole report instead of single findings.
            body.addFull(Nx.button(
                this, ButtonKind.TEXT, getString(R.string.core_ask_claude_report),
            ) {
                startSafely(ClaudeBridge.askAboutReport(this, r))
            }.icon(R.drawable.ic_nx_share).also {
                it.gravity = Gravity.START or Gravity.CENTER_VERTICAL
            }, R.dimen.nx_space_2)
            return
        }

        // The label counts only the visible findings: five findings with two hidden read "· 3".
        val visible = r.findings.filter { it.severity in shown }
        body.addFull(Nx.label(this,
            getString(R.string.ord_findings) + " · " +
                resources.getQuantityString(R.plurals.pl_findings, visible.size, visible.size)),
            R.dimen.nx_section_gap)
        // Reached when the chips hide every finding, or when there are none and no markdown
        // exists.
        if (visible.isEmpty()) {
            body.addFull(Nx.text(this, TextLevel.SECONDARY,
                getString(R.string.core_no_findings_shown), R.color.nx_subtext))
            return
        }
        visible.forEach { f -> body.addFull(findingRow(r, f), R.dimen.nx_space_2) }
    }

    private fun findingRow(r: AuditResult, f: Finding): View {
        // The pair gives the badge its tone and background wash.
        val (tone, wash) = Tok.severity(f.severity)
        val card = Nx.card(this, CardKind.NESTED)
        val row = Nx.row(this, Gravity.CENTER_VERTICAL)
        row.addView(Nx.badge(this, getString(Tok.severityLabel(f.severity)), tone, wash),
            Nx.wrap())
        row.addView(Nx.text(
            this, TextLevel.BODY_STRONG, f.category.ifBlank { f.id },
        ).also { it.setPadding(Tok.px(this, R.dimen.nx_space_2), 0, 0, 0) }, Nx.weight())
        card.addView(row)
        // With a line number the location reads like "a.kt:42"; without one just the path.
        if (f.file.isNotBlank()) card.addFull(Nx.text(
            this, TextLevel.META,
            f.file + (f.line?.let { ":$it" }.orEmpty()), R.color.nx_dim, true,
        ), R.dimen.nx_space_1)
        // Long descriptions clamp from the start so screens stay glanceable.
        val desc = Nx.text(this, TextLevel.SECONDARY, f.description)
        desc.maxLines = 3
        desc.ellipsize = TextUtils.TruncateAt.END
        // Tapping the description toggles between clamped and full text.
        desc.setClickable(true)
        // Carries the full text so accessibility services read the whole description even while it
        // is clamped.
        desc.contentDescription = f.description
        desc.setOnClickListener {
            // maxLines itself holds the state: 3 means clamped, anything else means expanded, so
            // each tap flips between the two.
            desc.maxLines = if (desc.maxLines == 3) Int.MAX_VALUE else 3
        }
        card.addFull(desc, R.dimen.nx_space_2)
        // Divider and remediation text appear only together, and only when remediation is
        // non-blank.
        if (f.remediation.isNotBlank()) {
            card.addView(Nx.divider(this))
            card.addView(Nx.text(
                this, TextLevel.SECONDARY, f.remediation, R.color.nx_subtext,
            ))
        }
        // Hand the finding to the user's Claude.
        card.addFull(Nx.button(
            this, ButtonKind.TEXT, getString(R.string.ord_ask_claude),
        ) {
            startSafely(ClaudeBridge.askAboutFinding(this, r, f))
        }.icon(R.drawable.ic_nx_share).also { it.gravity = Gravity.START or Gravity.CENTER_VERTICAL },
            R.dimen.nx_space_1)
        return card
    }

    private fun openReport() {
        val md = report?.reportMarkdown
        // Same rule as the button visibility in render: markdown first, then a non-blank URL, else
        // the not-available message.
        if (md == null) {
            val url = report?.fullReportUrl
            if (!url.isNullOrBlank()) openUrl(url) else notAvailable()
            return
        }
        // The report is cached under a file name derived from the sanitized id.
        val name = "REPORT_" + id.replace(Regex("[^A-Za-z0-9_-]"), "_") + ".md"
        try {
            // The file is rewritten on each tap; any failure shows the generic error and returns
            // before the viewer is started.
            val dir = File(cacheDir, "report").apply { mkdirs() }
            File(dir, name).writeText(md, Charsets.UTF_8)
        } catch (e: Exception) {
            return snack(getString(R.string.core_err_generic))
        }
        startActivity(Nav.reportFile(this, name, getString(R.string.ord_open_report)))
    }

    /**
     * Does nothing while report is null; the copied text comes from ClaudeBridge.reportMarkdown,
     * not the raw reportMarkdown field.
     */
    private fun copyReport() = report?.let { copyReportText(ClaudeBridge.reportMarkdown(it)) }

    /**
     * The bundle key written by onSaveInstanceState and read back in onCreate.
     */
    private companion object { const val K_SHOWN = "shown" }
}
