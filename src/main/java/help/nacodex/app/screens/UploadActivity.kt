/*
 * Drives one screen that sends an order draft. onCreate loads the draft named in the intent and
 * builds either the repository view or the file-picker view. In the picker view, the document
 * picker's result goes to onPicked. onPicked scans the archive locally, then checks the size
 * ceiling, the scan's refusal and whether the contents match the prepared archive, and only then
 * starts UploadRunner with the uri. In the repository view, the send button starts UploadRunner
 * without a uri. Both views share the status column and the pick button, which render rewrites as
 * upload states arrive.
 */
package help.nacodex.app.screens

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import help.nacodex.app.R
import help.nacodex.app.bridge.ClaudeBridge
import help.nacodex.app.catalog.AuditCatalog
import help.nacodex.app.flow.AuditFlow
import help.nacodex.app.flow.UploadRunner
import help.nacodex.app.pay.OrderDraftStore
import help.nacodex.app.prep.BlockKind
import help.nacodex.app.prep.PrepLevel
import help.nacodex.app.prep.PrepReport
import help.nacodex.app.prep.PrepScan
import help.nacodex.app.prep.UploadLimits
import help.nacodex.app.prep.UploadRefusal
import help.nacodex.app.ui.ButtonKind
import help.nacodex.app.ui.CardKind
import help.nacodex.app.ui.Fmt
import help.nacodex.app.ui.IconTone
import help.nacodex.app.ui.Nx
import help.nacodex.app.ui.NxActivity
import help.nacodex.app.ui.NxButton
import help.nacodex.app.ui.NxMessages
import help.nacodex.app.ui.NxStates
import help.nacodex.app.ui.TextLevel
import help.nacodex.app.ui.addFull
import kotlinx.coroutines.launch

/**
 * Uploads the archive for an order draft: pick a .zip -> local check ->
 * send with progress.
 *
 * For a draft with an external repository, the repository and the ownership
 * verification code are shown instead of the file picker.
 */
class UploadActivity : NxActivity() {

    /**
     * Set from the intent extra at the start of onCreate. It is internal, so code outside this
     * class in the same module can read it.
     */
    internal lateinit var draftId: String
    /**
     * Primary action button, assigned by both layouts. In render's Done state its label and click
     * handler are replaced so it opens the order.
     */
    private lateinit var pick: NxButton
    /**
     * Its children are removed before each scan result or upload state is added, so it shows only
     * the latest message.
     */
    private lateinit var status: LinearLayout

    /**
     * Registered as a field so it exists before the activity starts, as the result API requires. A
     * cancelled pick gives a null uri, which is ignored.
     */
    private val open = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        uri?.let { onPicked(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing id or a draft no longer in the store closes the screen. The return stops
        // onCreate before any view is built, so the lateinit fields stay unset and observe is
        // never called.
        draftId = intent.getStringExtra(Nav.EXTRA_ID) ?: run { finish(); return }
        val d = OrderDraftStore.get(this, draftId) ?: run { finish(); return }

        val repo = d.repo
        if (repo != null) {
            // Draft with a repository: show the repository and the verification code.
            buildRepo(d, repo)
            // Observation starts only after the layout exists, because render writes into pick and
            // status.
            observe()
            return
        }

        val r = column()
        // Short identifier: the "local-" prefix is dropped and at most 8 characters are kept, so
        // "local-abcdef123456" becomes "abcdef12".
        r.addFull(Nx.text(this, TextLevel.META, d.id.removePrefix("local-").take(8), R.color.nx_dim, true))
        r.addFull(Nx.text(this, TextLevel.BODY, getString(R.string.sub_failed)), R.dimen.nx_space_3)

        // Shown only when the draft has a prepared archive. onPicked later compares a picked file
        // against these same two numbers.
        d.archive?.let { a ->
            val info = Nx.card(this, CardKind.NESTED)
            info.addView(Rows.keyValue(this, getString(R.string.core_size), Fmt.size(a.unzippedBytes), true))
            info.addView(Rows.keyValue(this, getString(R.string.core_files), a.files.toString(), true))
            r.addFull(info, R.dimen.nx_space_3)
        }

        status = Nx.col(this)
        r.addFull(status, R.dimen.nx_space_4)

        pick = Nx.button(this, ButtonKind.PRIMARY, getString(R.string.sub_pick)) {
            // Several MIME types are accepted so that zip files labelled in any of these ways can
            // be chosen.
            open.launch(arrayOf("application/zip", "application/x-zip-compressed", "application/octet-stream"))
        }
        setScreen(pushedBar(getString(R.string.sub_title)), r, pick)
        observe()
    }

    private fun observe() {
        // The block runs only while the activity is at least STARTED. It is cancelled on stop and
        // restarted on the next start, so no view is updated while the screen is stopped.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED, UploadActivityCollectUploadState(this@UploadActivity))
        }
    }

    /**
     * Builds the repository layout. It shows the same short id as the picker layout, a card with
     * source, size and an optional file count, and the ownership verification section when the
     * draft carries a token.
     */
    private fun buildRepo(d: OrderDraftStore.Draft, repo: OrderDraftStore.Repo) {
        val r = column()

        r.addFull(Nx.text(this, TextLevel.META, d.id.removePrefix("local-").take(8), R.color.nx_dim, true))
        r.addFull(Nx.text(this, TextLevel.BODY, getString(R.string.core_repo_resend_body)), R.dimen.nx_space_3)

        val info = Nx.card(this, CardKind.NESTED)
        info.addView(Rows.keyValue(this, getString(R.string.core_repo_source), repo.source.label, true))
        info.addView(Rows.keyValue(this, getString(R.string.core_size), Fmt.size(repo.sizeBytes), true))
        // A file count of zero or less is left out rather than shown.
        if (repo.files > 0) info.addView(Rows.keyValue(this, getString(R.string.core_files), repo.files.toString(), true))
        val openRepo = Nx.button(this, ButtonKind.TEXT, getString(R.string.core_repo_open)) {
            openUrl(repo.source.browserUrl)
        }.icon(R.drawable.ic_nx_external)
        // The spoken description adds that the link opens outside the app, because the visible
        // label does not say so.
        openRepo.contentDescription = getString(R.string.core_repo_open) + ". " + getString(R.string.cd_open_external)
        openRepo.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        info.addFull(openRepo, R.dimen.nx_space_1)
        r.addFull(info, R.dimen.nx_space_3)

        // A blank token skips the whole verification section, so no empty code is shown or copied.
        if (repo.token.isNotBlank()) {
            r.addFull(Nx.label(this, getString(R.string.core_repo_owner_label)), R.dimen.nx_section_gap)
            r.addFull(
                Nx.text(this, TextLevel.SECONDARY, getString(R.string.core_repo_owner_body, repo.verifyPath)),
            )
            val tokenRow = Nx.card(this, CardKind.NESTED).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            val token = Nx.text(this, TextLevel.BODY, repo.token, R.color.nx_text, true).apply {
                // Selectable so the code can also be copied by hand, not only with the copy
                // button.
                setTextIsSelectable(true)
            }
            tokenRow.addView(token, Nx.weight())
            tokenRow.addView(
                Nx.iconButton(
                    this,
                    R.drawable.ic_nx_copy,
                    getString(R.string.core_repo_copy_token),
                    IconTone.PLAIN,
                ) { copyText(getString(R.string.core_repo_copy_token), repo.token) },
            )
            r.addFull(tokenRow, R.dimen.nx_space_2)
            r.addFull(
                Nx.button(this, ButtonKind.SECONDARY, getString(R.string.core_repo_ai)) {
                    startSafely(
                        ClaudeBridge.repoVerifyInstructions(
                            this,
                            repo.source.owner,
                            repo.source.name,
                            repo.verifyPath,
                            repo.token,
                        ),
                    )
                }.icon(R.drawable.ic_nx_share),
                R.dimen.nx_space_2,
            )
        }

        status = Nx.col(this)
        r.addFull(status, R.dimen.nx_space_4)

        pick = Nx.button(this, ButtonKind.PRIMARY, getString(R.string.core_repo_send)) {
            // No uri is passed here, because a repository is sent without a local file.
            UploadRunner.start(this, draftId)
        }
        // Sending is possible only while the draft is waiting to be sent.
        pick.isEnabled = d.next == OrderDraftStore.Next.SUBMIT
        setScreen(pushedBar(getString(R.string.core_repo_send)), r, pick)
    }

    private fun onPicked(uri: Uri) {
        try {
            // Persistable read access keeps the uri readable after this callback. A provider that
            // refuses it throws, and the file is then read only during this pick.
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (_: SecurityException) { /* no lasting access: read it only now */ }

        // The draft is read again from the store rather than reused from onCreate, and the pick is
        // silently dropped if the draft is gone.
        val d = OrderDraftStore.get(this, draftId) ?: return
        // Disabled while scanning so a second pick cannot start a parallel scan. It is enabled
        // again once the scan returns, whatever the outcome.
        pick.isEnabled = false
        loading(true)
        status.removeAllViews()
        status.addView(Nx.text(this, TextLevel.SECONDARY, getString(R.string.scan_running), R.color.nx_subtext))

        lifecycleScope.launch {
            // Restored first so that AuditFlow.level is current when used as the fallback below. A
            // draft without an archive passes "" to PrepLevel.of, and a null result selects that
            // fallback.
            AuditFlow.restore(this@UploadActivity)
            // The level comes from the draft's archive, otherwise the current one.
            val report = PrepScan.scan(this@UploadActivity, uri, PrepLevel.of(d.archive?.prepLevel ?: "") ?: AuditFlow.level)
            loading(false)
            pick.isEnabled = true
            status.removeAllViews()
            val archive = d.archive

            val described = PrepScan.describe(this@UploadActivity, uri)
            // The catalog ceiling is checked before the scan's own refusal. An oversized file
            // therefore shows the too-large banner even if the scan also refused it.
            val ceiling = UploadLimits.maxBytes(AuditCatalog.load(this@UploadActivity))
            if (UploadLimits.tooLarge(described.second.toLong(), report, ceiling)) {
                status.addView(
                    NxStates.banner(
                        this@UploadActivity,
                        CardKind.BLOCKED,
                        getString(R.string.core_upload_too_large, UploadLimits.MAX_LABEL),
                    ),
                )
            } else if (!report.canUpload) {
                // Any scan refusal blocks the upload. refusalText chooses the banner text.
                status.addView(
                    NxStates.banner(this@UploadActivity, CardKind.BLOCKED, refusalText(report)),
                )
            } else if (
                // The picked archive's contents differ from the prepared one.
                archive != null &&
                (archive.unzippedBytes != report.totalUnzippedBytes || archive.files != report.fileCount)
            ) {
                // A mismatch only warns and uploads nothing, so the user must pick again. Example:
                // prepared 120 files, picked 118, and the banner shows both sizes and counts. A
                // draft without an archive skips this check and uploads.
                status.addView(
                    NxStates.banner(
                        this@UploadActivity,
                        CardKind.WARN,
                        getString(
                            R.string.core_upload_mismatch,
                            Fmt.size(report.totalUnzippedBytes), report.fileCount,
                            Fmt.size(archive.unzippedBytes), archive.files,
                        ),
                    ),
                )
            } else {
                // Reached only when every check passed. From here UploadRunner does the sending,
                // and render shows its states.
                UploadRunner.start(this@UploadActivity, draftId, uri)
            }
        }
    }

    /**
     * BLOCKED and a missing refusal share one branch. There, secrets take precedence over data
     * files, so a report with both a SECRET and a DATA_FILE block shows the secrets message; any
     * other case gets the generic cannot-upload text.
     */
    private fun refusalText(r: PrepReport): String = when (r.refusal) {
        UploadRefusal.UNREADABLE -> getString(R.string.scan_unreadable)
        UploadRefusal.TOO_LARGE -> getString(R.string.scan_too_large, Fmt.size(r.totalUnzippedBytes))
        UploadRefusal.NOTHING_TO_AUDIT -> getString(R.string.scan_nothing_to_audit)
        UploadRefusal.BLOCKED, null -> getString(
            when {
                r.blocksOf(BlockKind.SECRET).isNotEmpty() -> R.string.scan_blocked_body
                r.blocksOf(BlockKind.DATA_FILE).isNotEmpty() -> R.string.scan_blocked_data_body
                else -> R.string.scan_blocked_cannot_body
            }
        )
    }

    /**
     * Applies one upload state to the shared views. Null leaves the screen as built, and every
     * other branch clears status first so messages never pile up.
     */
    internal fun render(u: UploadRunner.Up?) {
        when (u) {
            null -> Unit
            is UploadRunner.Up.Running -> {
                loading(true)
                pick.isEnabled = false
                status.removeAllViews()
                // The draft is read for each state to choose repository or archive text. A missing
                // draft falls into the archive branch with an empty file name.
                val draft = OrderDraftStore.get(this, draftId)
                // A repository has no progress bar.
                if (draft?.repo != null) {
                    status.addView(Nx.text(this, TextLevel.SECONDARY, getString(R.string.core_repo_sending), R.color.nx_subtext))
                } else {
                    status.addView(
                        Nx.text(this, TextLevel.SECONDARY, getString(R.string.sub_uploading, draft?.archive?.name ?: ""), R.color.nx_subtext),
                    )
                    // The bar uses sent and total from the state. Because every Running state
                    // rebuilds the column, the bar is recreated on each update.
                    status.addFull(NxStates.uploadProgress(this, u.sent, u.total), R.dimen.nx_space_2)
                }
            }
            is UploadRunner.Up.Done -> {
                loading(false)
                status.removeAllViews()
                status.addView(NxStates.banner(this, CardKind.GOOD, getString(R.string.sub_sent)))
                // After success the button opens the order for the returned audit id and finishes
                // this screen, so going back does not return to a completed upload.
                pick.text = getString(R.string.chk_view_order)
                pick.isEnabled = true
                pick.setOnClickListener {
                    startActivity(Nav.order(this, u.auditId))
                    finish()
                }
            }
            is UploadRunner.Up.Failed -> {
                loading(false)
                // Enabled again so the user can retry.
                pick.isEnabled = true
                status.removeAllViews()
                val e = u.error
                val hasRepo = OrderDraftStore.get(this, draftId)?.repo != null
                status.addView(
                    if (e?.isNotAvailable() == true) {
                        NxStates.notAvailable(this, getString(R.string.core_upload_not_available))
                    } else {
                        NxStates.error(
                            this,
                            e?.let { NxMessages.of(this, it) }
                                ?: getString(if (hasRepo) R.string.core_repo_resend_body else R.string.sub_failed),
                            null,
                        )
                    },
                )
            }
        }
    }
}
