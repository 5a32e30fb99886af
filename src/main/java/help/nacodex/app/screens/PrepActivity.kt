/*
 * Lets the user choose where the code comes from and how far it is prepared, then sends them to
 * the next screen. onCreate restores AuditFlow, builds the source rows, the repo warning section,
 * the zip section with its level tiles, and the footer buttons. sourceRow and levelRow record each
 * row in a map, and renderSource and renderLevels walk those maps to redraw the selection from
 * AuditFlow. A picked zip goes through onZip, and a picked folder is zipped in a coroutine by
 * onFolder. Both paths then store the zip in AuditFlow and open the scan screen.
 */
package help.nacodex.app.screens

import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import help.nacodex.app.R
import help.nacodex.app.bridge.ClaudeBridge
import help.nacodex.app.flow.AuditFlow
import help.nacodex.app.net.ApiResult
import help.nacodex.app.prep.FolderZipper
import help.nacodex.app.prep.PrepLevel
import help.nacodex.app.prep.PrepScan
import help.nacodex.app.prep.UploadLimits
import help.nacodex.app.ui.ButtonKind
import help.nacodex.app.ui.CardKind
import help.nacodex.app.ui.Nx
import help.nacodex.app.ui.NxActivity
import help.nacodex.app.ui.NxButton
import help.nacodex.app.ui.NxFrameDrawable
import help.nacodex.app.ui.NxStates
import help.nacodex.app.ui.TextLevel
import help.nacodex.app.ui.Tok
import help.nacodex.app.ui.addFull
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Picks where the code comes from (a zip, a folder to zip, or a GitHub repo) and how far
 * it is prepared before the scan.
 */
class PrepActivity : NxActivity() {

    /**
     * Registered as a property initializer, so the launcher exists before the activity is started.
     * A cancelled picker returns null, and the let then does nothing.
     */
    private val openZip = registerForActivityResult(ActivityResultContracts.OpenDocument()) {
        it?.let(::onZip)
    }
    /**
     * Same pattern as openZip. A dismissed folder picker yields null and is ignored.
     */
    private val openTree = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) {
        it?.let(::onFolder)
    }

    /**
     * Filled by levelRow while zipBody runs and read by renderLevels. Map order does not matter,
     * since each row is redrawn on its own.
     */
    private val levelRows = HashMap<PrepLevel, View>()
    /**
     * Holds every source row, including the private-repo row while it is hidden, so renderSource
     * keeps its dot and state in sync too.
     */
    private val sourceRows = HashMap<AuditFlow.Source, View>()
    /**
     * These lateinit views are assigned in onCreate. renderSource, the button handlers and
     * onResume's coroutine all rely on that having happened first.
     */
    private lateinit var zipSection: LinearLayout
    private lateinit var zipBottom: LinearLayout
    private lateinit var repoSection: LinearLayout
    private lateinit var repoNext: NxButton
    private lateinit var pickZip: NxButton
    private lateinit var pickFolder: NxButton
    private lateinit var privateRow: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any view is built, because the private-row visibility and the first render
        // calls read AuditFlow.
        AuditFlow.restore(this)
        val ctx = this

        val body = column()
        body.addFull(Nx.label(ctx, getString(R.string.core_src_label)))
        body.addFull(sourceRow(AuditFlow.Source.ZIP, R.drawable.ic_nx_file,
            R.string.core_src_zip, R.string.core_src_zip_sub))
        body.addFull(sourceRow(AuditFlow.Source.GITHUB, R.drawable.ic_nx_external,
            R.string.core_src_repo, R.string.core_src_repo_sub), R.dimen.nx_space_2)
        // Shown from the stored private-repo state; onResume() rechecks GitHub access.
        privateRow = sourceRow(AuditFlow.Source.GITHUB_PRIVATE, R.drawable.ic_nx_lock,
            R.string.core_src_repo_private, R.string.core_src_repo_private_sub)
        privateRow.visibility = if (AuditFlow.isPrivateRepo) View.VISIBLE else View.GONE
        body.addFull(privateRow, R.dimen.nx_space_2)

        repoSection = Nx.col(ctx)
        repoSection.addFull(NxStates.banner(ctx, CardKind.WARN, getString(R.string.core_repo_public_note)))
        body.addFull(repoSection, R.dimen.nx_section_gap)

        zipSection = Nx.col(ctx)
        body.addFull(zipSection, R.dimen.nx_section_gap)
        // Also fills levelRows. It must run before renderLevels at the end of onCreate, or no
        // level rows would be marked.
        zipBody(zipSection)

        val foot = Nx.col(ctx)
        zipBottom = Nx.col(ctx)
        pickZip = Nx.button(ctx, ButtonKind.PRIMARY, getString(R.string.prep_pick_zip)) {
            // The generic octet-stream type is listed as well, so zip files that a provider
            // reports without a zip MIME type can still be picked.
            openZip.launch(arrayOf("application/zip", "application/x-zip-compressed",
                "application/octet-stream"))
        }
        pickFolder = Nx.button(ctx, ButtonKind.TEXT, getString(R.string.prep_pick_folder)) {
            // A null argument opens the folder picker with no starting directory.
            openTree.launch(null)
        }
        zipBottom.addFull(pickZip)
        zipBottom.addFull(pickFolder, R.dimen.nx_space_1)
        foot.addFull(zipBottom)
        repoNext = Nx.button(ctx, ButtonKind.PRIMARY, getString(R.string.core_repo_title)) {
            startActivity(Nav.repo(this))
        }
        foot.addFull(repoNext)

        // Both render calls come after every row and section exists, since they toggle the
        // selection and the visibility of those views.
        setScreen(pushedBar(getString(R.string.prep_title)), body, foot)
        renderLevels()
        renderSource()
    }

    /**
     * Rechecks GitHub access on every resume. Without it the private-repo row is hidden and
     * a private-repo selection falls back to GITHUB.
     */
    override fun onResume() {
        super.onResume()
        // lifecycleScope cancels this coroutine when the activity is destroyed. The row update
        // therefore runs only while the views are still alive.
        lifecycleScope.launch {
            val eligible = gateway.githubStatus() is ApiResult.Ok
            privateRow.visibility = if (eligible) View.VISIBLE else View.GONE
            // The source is reset only when it currently is a private repo. Re-rendering then
            // moves the dot to the public row and shows the public-repo banner again.
            if (!eligible && AuditFlow.isPrivateRepo) {
                AuditFlow.setSource(this@PrepActivity, AuditFlow.Source.GITHUB)
                renderSource()
            }
        }
    }

    private fun zipBody(col: LinearLayout) {
        val ctx = this
        col.addFull(Nx.text(ctx, TextLevel.SECONDARY, getString(R.string.prep_intro),
            color = R.color.nx_subtext))

        val stays = Nx.card(ctx)
        stays.addView(Nx.label(ctx, getString(R.string.prep_stays_title)))
        // Each of the three reassurance lines becomes a check-icon row inside one card.
        for (res in listOf(R.string.prep_stays_1, R.string.prep_stays_2, R.string.prep_stays_3)) {
            val line = Nx.row(ctx, 48)
            line.addView(Nx.icon(ctx, R.drawable.ic_nx_check, R.color.nx_good, R.dimen.nx_icon_sm))
            line.addView(Nx.text(ctx, TextLevel.SECONDARY, getString(res)).apply {
                setPadding(Tok.px(ctx, R.dimen.nx_space_2), 0, 0, 0)
            }, Nx.weight())
            stays.addFull(line, R.dimen.nx_space_2)
        }
        col.addFull(stays, R.dimen.nx_space_4)

        col.addFull(Nx.label(ctx, getString(R.string.prep_level_label)), R.dimen.nx_section_gap)
        val tiles = Nx.col(ctx)
        // L0 is built locked, so it gets no click listener and no radio dot. It can therefore
        // never become AuditFlow.level through this screen.
        tiles.addFull(levelRow(PrepLevel.L0, R.string.prep_l0_name, R.string.prep_l0_desc, R.string.prep_l0_tradeoff, locked = true))
        tiles.addFull(levelRow(PrepLevel.L1, R.string.prep_l1_name, R.string.prep_l1_desc, R.string.prep_l1_tradeoff), R.dimen.nx_space_2)
        tiles.addFull(levelRow(PrepLevel.L2, R.string.prep_l2_name, R.string.prep_l2_desc, R.string.prep_l2_tradeoff), R.dimen.nx_space_2)
        tiles.addFull(levelRow(PrepLevel.L3, R.string.prep_l3_name, R.string.prep_l3_desc, R.string.prep_l3_tradeoff), R.dimen.nx_space_2)
        col.addFull(tiles)

        // hands a prep prompt for the chosen level over to Claude
        col.addFull(Nx.button(ctx, ButtonKind.SECONDARY,
            getString(R.string.prep_send_prompt)) {
            // The prompt is built when the button is clicked, so it uses whatever level is
            // selected at that moment.
            startSafely(ClaudeBridge.prepPrompt(this, AuditFlow.level))
        }.icon(R.drawable.ic_nx_share), R.dimen.nx_section_gap)
        col.addFull(Nx.text(ctx, TextLevel.META, getString(R.string.prep_send_prompt_hint),
            color = R.color.nx_subtext), R.dimen.nx_space_2)

        col.addFull(Nx.button(ctx, ButtonKind.TEXT, getString(R.string.prep_read_guide)) {
            startActivity(Nav.guide(ctx, "AUDIT_PREP_GUIDE.md", getString(R.string.prep_read_guide)))
        }, R.dimen.nx_space_2)
    }

    private fun sourceRow(src: AuditFlow.Source, glyph: Int, title: Int, sub: Int): View {
        val ctx = this
        val row = Nx.row(ctx, 16).apply {
            background = Nx.cardDrawable(ctx, CardKind.TILE)
            val p = Tok.px(ctx, R.dimen.nx_card_pad)
            setPadding(p, p, p, p)
            minimumHeight = Tok.px(ctx, R.dimen.nx_row_height)
            isClickable = true; isFocusable = true
            // Storing the source and then redrawing keeps the dots, the state descriptions and the
            // section visibility in step after every tap.
            setOnClickListener { AuditFlow.setSource(this@PrepActivity, src); renderSource() }
        }
        row.addView(Nx.glyphBox(ctx, glyph, R.color.nx_icon, R.color.nx_card2))
        val text = Nx.col(ctx).apply {
            setPadding(Tok.px(ctx, R.dimen.nx_space_3), 0,
                Tok.px(ctx, R.dimen.nx_space_2), 0)
        }
        text.addView(Nx.text(ctx, TextLevel.BODY_STRONG, getString(title)))
        text.addView(Nx.text(ctx, TextLevel.SECONDARY, getString(sub), color = R.color.nx_subtext))
        row.addView(text, Nx.weight())
        // The dot is tagged with the source, which is how dotOf finds it again when renderSource
        // runs.
        row.addView(radio(src), LinearLayout.LayoutParams(Tok.dp(ctx, 24), Tok.dp(ctx, 24)))
        sourceRows[src] = row
        return row
    }

    private fun renderSource() {
        for ((k, row) in sourceRows) {
            // For example, if the source is GITHUB, that row is marked selected, and the ZIP and
            // private rows are marked not selected.
            val on = k == AuditFlow.source
            row.isSelected = on
            dotOf(row, k)?.background = radioDrawable(on)
            ViewCompat.setStateDescription(row, getString(
                if (on) R.string.core_selected else R.string.core_not_selected))
        }
        // When isRepo is true, the zip text, level tiles and pick buttons are hidden and the repo
        // button is shown. The warning banner appears only when the repo is also not private.
        val repo = AuditFlow.isRepo
        zipSection.visibility = if (repo) View.GONE else View.VISIBLE
        zipBottom.visibility = if (repo) View.GONE else View.VISIBLE
        repoSection.visibility = if (repo && !AuditFlow.isPrivateRepo) View.VISIBLE else View.GONE
        repoNext.visibility = if (repo) View.VISIBLE else View.GONE
    }

    /** Finds the child of a row whose tag equals [tag], i.e. the dot added by radio(). */
    private fun dotOf(row: View, tag: Any): View? {
        // Only the direct children are searched, and tags are compared with ==. An enum tag
        // matches only the same source or level.
        val r = row as LinearLayout
        for (i in 0 until r.childCount) {
            val c = r.getChildAt(i)
            if (c.tag == tag) return c
        }
        return null
    }

    /** A round dot: filled blue when selected, an outlined ring otherwise. */
    private fun radioDrawable(on: Boolean): NxFrameDrawable =
        NxFrameDrawable(
            fill = ColorStateList.valueOf(
                Tok.c(this, if (on) R.color.nx_blue else R.color.nx_card)),
            stroke = ColorStateList.valueOf(
                Tok.c(this, if (on) R.color.nx_blue else R.color.nx_border_strong)),
            strokePx = Tok.dpf(this, 2f),
            cornerPx = 0f, capsule = true)

    /** A radio dot only, hidden from accessibility; the row itself carries the selection state. */
    private fun radio(tagValue: Any): View = View(this).apply {
        // The tag is the enum value passed in, either a Source or a PrepLevel, and dotOf keys on
        // it.
        tag = tagValue
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    private fun levelRow(level: PrepLevel, name: Int, desc: Int, tradeoff: Int,
                         locked: Boolean = false): View {
        val ctx = this
        val row = Nx.row(ctx, 48).apply {
            background = Nx.cardDrawable(ctx, CardKind.TILE)
            val p = Tok.px(ctx, R.dimen.nx_card_pad)
            setPadding(p, p, p, p)
            minimumHeight = Tok.px(ctx, R.dimen.nx_row_height)
        }
        val text = Nx.col(ctx)
        text.addView(Nx.text(ctx, TextLevel.BODY_STRONG, getString(name)))
        text.addView(Nx.text(ctx, TextLevel.SECONDARY, getString(desc), color = R.color.nx_subtext))
        // L2 and L3 show their tradeoff line in the warning color
        val warnTradeoff = level == PrepLevel.L2 || level == PrepLevel.L3
        text.addView(Nx.text(ctx, TextLevel.META, getString(tradeoff),
            color = if (warnTradeoff) R.color.nx_warn else R.color.nx_subtext))
        row.addView(text, Nx.weight())

        if (locked) {
            val lock = Nx.col(ctx).apply { gravity = Gravity.CENTER_HORIZONTAL }
            lock.addView(Nx.icon(ctx, R.drawable.ic_nx_lock, R.color.nx_dim, R.dimen.nx_icon_sm))
            lock.addView(Nx.text(ctx, TextLevel.MICRO, getString(R.string.prep_locked), color = R.color.nx_dim))
            row.addView(lock)
            // state included in the accessible name -- the lock icon itself is not read out
            row.contentDescription = "${getString(name)}. ${getString(R.string.prep_locked)}"
        } else {
            row.isClickable = true; row.isFocusable = true
            row.setOnClickListener {
                // The chosen level is saved right away, then all tiles are redrawn so the previous
                // level's dot is cleared.
                AuditFlow.level = level
                AuditFlow.save(this)
                renderLevels()
            }
            row.addView(radio(level), LinearLayout.LayoutParams(Tok.dp(ctx, 24), Tok.dp(ctx, 24)))
        }
        // Locked rows are recorded too. renderLevels still visits them and toggles isSelected, but
        // finds no dot.
        levelRows[level] = row
        return row
    }

    private fun renderLevels() {
        for ((lvl, row) in levelRows) {
            val on = lvl == AuditFlow.level
            row.isSelected = on
            // The safe call skips the locked L0 tile, which has no tagged dot child.
            dotOf(row, lvl)?.background = radioDrawable(on)
            // stateDescription only on selectable rows -- the locked tile says "Locked" in its contentDescription instead
            if (lvl != PrepLevel.L0) ViewCompat.setStateDescription(row, getString(
                if (on) R.string.core_selected else R.string.core_not_selected))
        }
    }

    private fun onZip(uri: Uri) {
        // Persisting read access lets the URI be opened again later. If persisting fails, the flow
        // still continues with the current grant.
        try { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        catch (_: SecurityException) { /* the permission could not be persisted */ }
        // The name and size come from the picked document and are stored alongside the URI.
        val (name, size) = PrepScan.describe(this, uri)
        AuditFlow.setZip(this, uri, name, size)
        startActivity(Nav.scan(this))
    }

    private fun onFolder(tree: Uri) {
        // Both pick buttons are disabled while zipping, so a second pick cannot start a parallel
        // zip.
        pickZip.isEnabled = false; pickFolder.isEnabled = false
        pickFolder.text = getString(R.string.core_zipping)
        loading(true)
        lifecycleScope.launch {
            // Any failure other than cancellation becomes null and is reported below as a zip
            // failure.
            val r = try {
                FolderZipper.zip(this@PrepActivity, tree, PrepScan.rules(this@PrepActivity))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // The spinner and buttons are restored before the result is checked, so every
            // non-cancelled outcome re-enables the pickers.
            loading(false)
            pickZip.isEnabled = true; pickFolder.isEnabled = true
            pickFolder.text = getString(R.string.prep_pick_folder)
            // A zip with zero files is treated the same as a thrown error.
            if (r == null || r.files == 0) { snack(getString(R.string.core_zip_failed)); return@launch }
            // The size limit is checked only after the file count, so an empty result reports a
            // failure rather than the size limit.
            if (r.tooLarge) { snack(getString(R.string.core_upload_too_large, UploadLimits.MAX_LABEL)); return@launch }
            // The plural form is chosen by the file count, and the message gets both counts. For
            // example, 12 files and 3 excluded selects the plural for 12 and fills in 12 and 3.
            snack(resources.getQuantityString(R.plurals.core_pl_zipped, r.files, r.files, r.excluded))
            // The zip is a local file, so the URI comes from the File path and the size from its
            // length on disk.
            val uri = Uri.fromFile(r.file)
            AuditFlow.setZip(this@PrepActivity, uri, r.name, r.file.length())
            startActivity(Nav.scan(this@PrepActivity))
        }
    }
}
