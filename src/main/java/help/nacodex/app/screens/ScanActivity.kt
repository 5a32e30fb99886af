/*
 * Shows the result of checking a zip before upload. onCreate finds the zip from a shared stream or
 * the saved audit flow, shows a placeholder and launches ScanActivityCopyAndScan. render rebuilds
 * the body from a report: the size gate and any refusal choose a blocking banner, and readable
 * reports also list warnings, suppressed hits and the manifest. The continue button appears only
 * when the report allows upload and the size gate passes. onContinue then asks up to two
 * confirmations, each remembered once accepted, before opening the catalog.
 */
package help.nacodex.app.screens

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import help.nacodex.app.MainActivity
import help.nacodex.app.R
import help.nacodex.app.bridge.ClaudeBridge
import help.nacodex.app.catalog.AuditCatalog
import help.nacodex.app.flow.AuditFlow
import help.nacodex.app.prep.BlockKind
import help.nacodex.app.prep.ManifestState
import help.nacodex.app.prep.PrepHit
import help.nacodex.app.prep.PrepReport
import help.nacodex.app.prep.UploadLimits
import help.nacodex.app.prep.UploadRefusal
import help.nacodex.app.ui.ButtonKind
import help.nacodex.app.ui.CardKind
import help.nacodex.app.ui.Fmt
import help.nacodex.app.ui.Nx
import help.nacodex.app.ui.NxActivity
import help.nacodex.app.ui.NxButton
import help.nacodex.app.ui.NxStates
import help.nacodex.app.ui.TextLevel
import help.nacodex.app.ui.addFull
import help.nacodex.app.ui.parcelableExtra
import kotlinx.coroutines.launch

/**
 * The local prep check of the picked zip: copied into the pending folder under the size
 * gate, scanned, then the blocks, the warnings and the prep manifest's state. A refusal
 * sends the user to pick again; warnings or a rotation need a confirmation before the
 * catalog.
 */
class ScanActivity : NxActivity() {

    internal lateinit var body: LinearLayout
    internal lateinit var cont: NxButton
    /**
     * Last report rendered; onContinue does nothing until one is held.
     */
    private var report: PrepReport? = null
    /**
     * Each confirmation is asked at most once per activity instance; accepting sets its flag and
     * re-enters onContinue.
     */
    private var warnConfirmed = false
    private var rotationConfirmed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AuditFlow.restore(this)
        // A shared stream wins over the zip stored in the audit flow; with neither, the screen
        // closes at once.
        val uri = intent.parcelableExtra(MainActivity.EXTRA_SHARED_STREAM, Uri::class.java)
            ?: AuditFlow.zipUri ?: run { finish(); return }
        body = column()
        cont = Nx.button(this, ButtonKind.PRIMARY, getString(R.string.scan_continue)) { onContinue() }
        // Stays disabled until a rendered report allows upload.
        cont.isEnabled = false
        setScreen(pushedBar(getString(R.string.scan_title)), body, cont)

        val saved = AuditFlow.report
        // After recreation, a report already in the audit flow is drawn directly; a fresh start
        // always scans again.
        if (savedInstanceState != null && saved != null) { render(saved); return }
        nameLine()
        body.addFull(Nx.text(this, TextLevel.SECONDARY, getString(R.string.scan_running), R.color.nx_subtext), R.dimen.nx_space_3)
        body.addFull(NxStates.skeleton(this), R.dimen.nx_space_3)
        loading(true)
        // The copy and scan run in lifecycleScope, so leaving the screen cancels them.
        lifecycleScope.launch(block = ScanActivityCopyAndScan(uri, this))
    }

    /**
     * Starts from an empty body each time, so rendering twice does not duplicate views.
     */
    internal fun render(r: PrepReport) {
        report = r
        loading(false)
        body.removeAllViews()
        nameLine()
        // With no count rule the summary uses all files and unzipped bytes; otherwise it shows
        // counted files and audited bytes out of the total file count.
        body.addFull(Nx.text(this, TextLevel.SECONDARY,
            if (r.countRule.isEmpty()) getString(R.string.scan_summary, r.fileCount, Fmt.size(r.totalUnzippedBytes))
            else getString(R.string.scan_summary_audited, r.countedFiles, Fmt.size(r.auditedBytes), r.fileCount),
            R.color.nx_subtext), R.dimen.nx_space_1)

        // The size gate uses the zip size, the report and a limit from the audit catalog, and is
        // checked apart from the report's own refusal.
        val tooLarge = UploadLimits.tooLarge(AuditFlow.zipBytes, r, UploadLimits.maxBytes(AuditCatalog.load(this)))
        val refusal = r.refusal
        // Only the first matching case shows; the size gate outranks any refusal, and the clean
        // banner appears only when nothing earlier matched and there are no warnings.
        when {
            tooLarge -> banner(CardKind.BLOCKED, getString(R.string.core_upload_too_large, UploadLimits.MAX_LABEL))
            refusal == UploadRefusal.UNREADABLE -> banner(CardKind.BLOCKED, getString(R.string.scan_unreadable))
            refusal == UploadRefusal.TOO_LARGE ->
                banner(CardKind.BLOCKED, getString(R.string.scan_too_large, Fmt.size(r.totalUnzippedBytes)))
            refusal == UploadRefusal.NOTHING_TO_AUDIT -> banner(CardKind.BLOCKED, getString(R.string.scan_nothing_to_audit))
            refusal == UploadRefusal.BLOCKED -> {
                // The body text follows the first kind present: secrets, then data files, else
                // cannot-scan.
                banner(CardKind.BLOCKED, getString(R.string.scan_blocked_title), getString(when {
                    r.blocksOf(BlockKind.SECRET).isNotEmpty() -> R.string.scan_blocked_body
                    r.blocksOf(BlockKind.DATA_FILE).isNotEmpty() -> R.string.scan_blocked_data_body
                    else -> R.string.scan_blocked_cannot_body
                }))
                hits(r.blocksOf(BlockKind.SECRET), R.plurals.pl_secrets_found)
                hits(r.blocksOf(BlockKind.DATA_FILE), R.plurals.pl_data_files_found)
                hits(r.blocksOf(BlockKind.CANNOT_SCAN), R.plurals.pl_cannot_scan)
                body.addFull(Nx.text(this, TextLevel.SECONDARY, getString(R.string.scan_blocked_how), R.color.nx_subtext),
                    R.dimen.nx_space_3)
            }
            r.warns.isEmpty() -> banner(CardKind.GOOD, getString(R.string.scan_clean_title), getString(R.string.scan_clean_body))
        }
        // Findings are shown for a blocked report or no refusal; any other refusal or the size
        // gate hides them.
        val read = !tooLarge && (refusal == null || refusal == UploadRefusal.BLOCKED)
        if (read && r.warns.isNotEmpty()) {
            banner(CardKind.WARN, getString(R.string.scan_warn_title), getString(R.string.scan_warn_body))
            hits(r.warns, R.plurals.pl_findings)
        }
        // A positive count of suppressed hits adds one line with that number.
        if (read && r.suppressedHits > 0) {
            body.addFull(Nx.text(this, TextLevel.META, getString(R.string.core_more_hits, r.suppressedHits), R.color.nx_dim),
                R.dimen.nx_space_2)
        }
        if (read) manifestCard(r)

        // The fix-request button appears only when there are blocks or warnings to fix.
        if (read && (r.blocks.isNotEmpty() || r.warns.isNotEmpty())) {
            body.addFull(Nx.button(this, ButtonKind.SECONDARY, getString(R.string.core_copy_fix_request)) {
                startSafely(ClaudeBridge.prepFixRequest(this, r))
            }, R.dimen.nx_space_4)
        }
        // Any refusal or an oversized zip offers picking again.
        if (tooLarge || refusal != null) {
            // On the share route the prep screen is not in the back stack, so it is opened anew.
            body.addFull(Nx.button(this, ButtonKind.TEXT, getString(R.string.scan_pick_again)) {
                startActivity(Nav.prep(this)); finish()
            }, R.dimen.nx_space_2)
        }
        // Both the report's canUpload and the size gate must pass; otherwise the button is hidden
        // as well as disabled.
        val ok = r.canUpload && !tooLarge
        cont.visibility = if (ok) View.VISIBLE else View.GONE
        cont.isEnabled = ok
    }

    private fun nameLine() {
        // A blank name shows no line.
        if (AuditFlow.zipName.isNotBlank()) body.addFull(Nx.text(this, TextLevel.META, AuditFlow.zipName, R.color.nx_dim, true))
    }

    /**
     * Adds a banner with a title and an optional secondary line.
     */
    private fun banner(kind: CardKind, title: String, text: String? = null) {
        body.addFull(NxStates.banner(this, kind, title).apply {
            if (text != null) addFull(Nx.text(this@ScanActivity, TextLevel.SECONDARY, text, R.color.nx_subtext), R.dimen.nx_space_1)
        }, R.dimen.nx_space_4)
    }

    /** A group of hits under a counted header: what was found and where, never the value. */
    private fun hits(list: List<PrepHit>, plural: Int) {
        if (list.isEmpty()) return
        // The header counts occurrences, not entries: two hits with counts 1 and 3 give 4.
        val n = list.sumOf { it.count }
        body.addFull(Nx.label(this, resources.getQuantityString(plural, n, n)), R.dimen.nx_section_gap)
        val card = Nx.card(this, CardKind.NESTED)
        list.forEachIndexed { i, h ->
            var where = h.path + (h.line?.let { ":$it" } ?: "")
            // A hit counted more than once appends its count through the files plural.
            if (h.count > 1) where += " (" + resources.getQuantityString(R.plurals.pl_files, h.count, h.count) + ")"
            // A blank description falls back to the rule id.
            card.addFull(Nx.text(this, TextLevel.SECONDARY,
                getString(R.string.scan_hit_secret, h.description.ifBlank { h.ruleId }, where)),
                if (i == 0) 0 else R.dimen.nx_space_2)
            // The action line is added only when it is not blank.
            if (h.action.isNotBlank()) card.addFull(Nx.text(this, TextLevel.META, h.action, R.color.nx_dim))
        }
        body.addFull(card, R.dimen.nx_space_2)
    }

    private fun manifestCard(r: PrepReport) {
        val m = r.manifest
        val card = Nx.card(this, CardKind.NESTED)
        card.addView(Nx.label(this, getString(R.string.scan_manifest_title)))
        // Each manifest state picks its text; missing manifest values show as ? for a level or 0
        // for counts.
        val text = when (r.manifestState) {
            ManifestState.MISSING -> getString(R.string.scan_manifest_none)
            ManifestState.UNREADABLE -> getString(R.string.core_manifest_unreadable)
            // Shows the manifest's level beside the report's level.
            ManifestState.LEVEL_LOW -> getString(R.string.core_manifest_level_low, m?.level?.name ?: "?", r.level.name)
            ManifestState.OK -> getString(R.string.scan_manifest_body, m?.level?.name.orEmpty(), m?.filesIncluded ?: 0,
                m?.totalRedactions ?: 0)
        }
        card.addFull(Nx.text(this, TextLevel.SECONDARY, text), R.dimen.nx_space_1)
        // Any redaction adds the rotate warning with its count; 2 redactions show it with 2.
        if (m != null && m.totalRedactions > 0) {
            card.addFull(Nx.text(this, TextLevel.SECONDARY, getString(R.string.scan_rotate_warning, m.totalRedactions),
                R.color.nx_warn), R.dimen.nx_space_2)
        }
        body.addFull(card, R.dimen.nx_section_gap)
    }

    /** Warnings, then a rotation the manifest asks about, each confirmed once; then the catalog. */
    private fun onContinue() {
        // Nothing to confirm before a report arrives.
        val r = report ?: return
        when {
            // Warnings are asked about only when the report says confirmation is needed.
            r.needsConfirm && r.warns.isNotEmpty() && !warnConfirmed -> AlertDialog.Builder(this)
                .setMessage(R.string.core_warn_confirm)
                .setPositiveButton(R.string.core_send_anyway) { _, _ -> warnConfirmed = true; onContinue() }
                .setNegativeButton(R.string.action_cancel, null).show()
            // Reached once the warning case is settled; a null manifest never asks.
            r.manifest?.needsRotationConfirm == true && !rotationConfirmed -> AlertDialog.Builder(this)
                .setMessage(R.string.core_rotation_question)
                .setPositiveButton(R.string.core_rotation_yes) { _, _ -> rotationConfirmed = true; onContinue() }
                .setNegativeButton(R.string.action_cancel, null).show()
            else -> startActivity(Nav.catalog(this))
        }
    }
}
