/*
 * Drives a four-step wizard whose state lives in ContributeFlow rather than in the activity:
 * onCreate restores it, every change to step, topic, note or file is saved at once, and render
 * rebuilds the whole body from the current step. Incoming content passes through useFile, which
 * stores the draft and jumps to the note step. This covers a shared text, a shared stream, a
 * picked document and a reply block from the clipboard. Submission hands off to submitText in a
 * coroutine, and submitting keeps a second submit from starting.
 */
package help.nacodex.app.screens

import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import help.nacodex.app.MainActivity
import help.nacodex.app.R
import help.nacodex.app.bridge.ClaudeBridge
import help.nacodex.app.bridge.ContributionBlock
import help.nacodex.app.flow.ContributeFlow
import help.nacodex.app.flow.SharedTexts
import help.nacodex.app.net.ApiError
import help.nacodex.app.prep.PrepScan
import help.nacodex.app.ui.ButtonKind
import help.nacodex.app.ui.CardKind
import help.nacodex.app.ui.Nx
import help.nacodex.app.ui.NxActivity
import help.nacodex.app.ui.NxButton
import help.nacodex.app.ui.NxMessages
import help.nacodex.app.ui.NxStates
import help.nacodex.app.ui.TextLevel
import help.nacodex.app.ui.addFull
import help.nacodex.app.ui.parcelableExtra
import kotlinx.coroutines.launch

/**
 * The contribution wizard (gold journey): 1 topic, with drafting through an AI assistant
 * and the guide; 2 the draft file, picked, shared in, or the reply block found on the
 * clipboard; 3 a short note and submit; 4 submitted.
 */
class ContributeActivity : NxActivity() {

    override val goldJourney = true

    /**
     * Set by submit before launching; while true, render disables next and submit returns early,
     * so a second tap cannot start another submission.
     */
    internal var submitting = false
    /**
     * Last submit failure, drawn under the note input on step 3; submit clears it before each
     * attempt.
     */
    internal var submitError: ApiError? = null
    private lateinit var body: LinearLayout
    private lateinit var back: NxButton
    private lateinit var next: NxButton
    /**
     * Reply block found on the clipboard at resume; the banner shows while it is non-null, and
     * using or dismissing it sets it back to null.
     */
    private var clip: ContributionBlock? = null

    /**
     * Document picker; a cancelled pick gives a null uri, which is ignored.
     */
    private val open = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        uri?.let { onPicked(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ContributeFlow.restore(this)
        // A wizard left on its submitted screen starts over at the topic step when the screen is
        // opened again.
        if (ContributeFlow.step == 4) { ContributeFlow.step = 1; ContributeFlow.save(this) }

        body = column()
        back = Nx.button(this, ButtonKind.TEXT, getString(R.string.action_back)) {
            // Back on the first step leaves the screen; on any later step it goes back one, saves
            // and redraws.
            if (ContributeFlow.step <= 1) finish() else { ContributeFlow.step--; ContributeFlow.save(this); render() }
        }
        next = Nx.button(this, ButtonKind.GOLD, getString(R.string.onb_next)) { onNext() }
        val bottom = Nx.row(this).apply {
            addView(back, Nx.weight())
            addView(next, Nx.weight().apply { marginStart = resources.getDimensionPixelSize(R.dimen.nx_space_2) })
        }
        setScreen(pushedBar(getString(R.string.con_title)), body, bottom)

        // Incoming shares are handled only on a fresh start, so a rotation or a restore does not
        // import them a second time.
        if (savedInstanceState == null) {
            // A shared text travels by id and is read once.
            intent.getStringExtra(MainActivity.EXTRA_SHARED_TEXT_ID)?.let { SharedTexts.take(this, it) }?.let { text ->
                val block = ContributionBlock.parse(text)
                // Size is checked first, so a too-large text is refused even when it would also
                // parse as a block.
                when {
                    SharedTexts.tooLarge(text) -> snack(getString(R.string.con_too_large))
                    block != null -> useClaudeBlock(block)
                    else -> useFile(SHARED_NAME, text, SOURCE_SHARE)
                }
            }
            // A shared stream is read like a picked file, and a null read is reported as too
            // large.
            intent.parcelableExtra(MainActivity.EXTRA_SHARED_STREAM, Uri::class.java)?.let { uri ->
                val text = readPickedText(this, uri)
                if (text == null) snack(getString(R.string.con_too_large))
                else useFile(PrepScan.describe(this, uri).first, text, SOURCE_SHARE)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // A reply block copied in the assistant is offered once.
        ClaudeBridge.checkClipboard(this)?.let { clip = it }
        // Render runs on every resume, so returning from the picker, the guide or the assistant
        // shows the current flow state and any newly found block.
        render()
    }

    /**
     * Rebuilds the body from scratch on each call; the footer buttons are reused, and only their
     * text, visibility and enabled state change.
     */
    internal fun render() {
        body.removeAllViews()
        val step = ContributeFlow.step
        // The submitted screen has no way back, only the done button.
        back.visibility = if (step == 4) View.GONE else View.VISIBLE
        next.isEnabled = !submitting
        if (step == 4) {
            body.addFull(Nx.text(this, TextLevel.TITLE, getString(R.string.con_submitted_title)))
            body.addFull(Nx.text(this, TextLevel.BODY, getString(R.string.con_submitted_body), R.color.nx_subtext),
                R.dimen.nx_space_2)
            next.text = getString(R.string.action_done)
            return
        }
        // Shows for example step 2 of 3; the submitted screen is outside this count.
        body.addFull(Nx.text(this, TextLevel.META, getString(R.string.core_step_of, step, 3), R.color.nx_dim))
        when (step) {
            1 -> stepTopic()
            2 -> stepFile()
            else -> stepNote()
        }
        next.text = getString(if (step == 3) R.string.con_submit else R.string.onb_next)
        // On step 2 this replaces the submitting check: next needs a held draft file.
        if (step == 2) next.isEnabled = ContributeFlow.hasFile
    }

    /**
     * Adds a title and, when given, a secondary line beneath it.
     */
    private fun heading(title: Int, text: Int?) {
        body.addFull(Nx.text(this, TextLevel.TITLE, getString(title)), R.dimen.nx_space_2)
        if (text != null) body.addFull(Nx.text(this, TextLevel.SECONDARY, getString(text), R.color.nx_subtext), R.dimen.nx_space_1)
    }

    private fun stepTopic() {
        heading(R.string.con_step_1, R.string.con_step_1_body)
        body.addFull(Nx.label(this, getString(R.string.core_topic_label)), R.dimen.nx_section_gap)
        val topic = Nx.input(this, getString(R.string.core_topic_hint), 200)
        topic.setText(ContributeFlow.topic)
        // Each change reported by the watcher writes the topic to the flow and saves it, so
        // leaving the screen keeps it.
        topic.addTextChangedListener(ContributeTextWatcher { ContributeFlow.topic = it; ContributeFlow.save(this) })
        body.addFull(topic, R.dimen.nx_space_1)
        body.addFull(Nx.button(this, ButtonKind.SECONDARY, getString(R.string.con_draft_claude)) {
            // Passes the current topic and the held draft text, or an empty string when there is
            // none, to the assistant launch.
            startSafely(ClaudeBridge.draftWithClaude(this, ContributeFlow.topic, ContributeFlow.text(this).orEmpty()))
        }.icon(R.drawable.ic_nx_share), R.dimen.nx_space_4)
        body.addFull(Nx.text(this, TextLevel.META, getString(R.string.con_draft_claude_hint), R.color.nx_dim), R.dimen.nx_space_1)
        body.addFull(Nx.button(this, ButtonKind.TEXT, getString(R.string.con_open_guide)) {
            startActivity(Nav.guide(this, ClaudeBridge.GUIDE_ASSET, getString(R.string.con_open_guide)))
        }, R.dimen.nx_space_2)
        clipBanner()
        val assure = Nx.card(this, CardKind.NESTED)
        // The first reassurance line has no top gap; the rest are spaced apart.
        listOf(R.string.con_assure_1, R.string.con_assure_2, R.string.con_assure_3).forEachIndexed { i, s ->
            assure.addFull(Nx.text(this, TextLevel.SECONDARY, getString(s)), if (i == 0) 0 else R.dimen.nx_space_2)
        }
        body.addFull(assure, R.dimen.nx_section_gap)
    }

    private fun stepFile() {
        heading(R.string.con_step_2, R.string.con_step_2_body)
        body.addFull(Nx.button(this, ButtonKind.SECONDARY, getString(R.string.con_pick_file)) {
            // Markdown and plain-text types are offered, but onPicked still checks the file
            // extension.
            open.launch(arrayOf("text/markdown", "text/plain", "text/*"))
        }.icon(R.drawable.ic_nx_file), R.dimen.nx_space_4)
        if (ContributeFlow.hasFile) {
            val row = Nx.card(this, CardKind.NESTED).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            val info = Nx.col(this)
            info.addView(Nx.text(this, TextLevel.META, getString(R.string.con_have_file), R.color.nx_dim))
            info.addView(Nx.text(this, TextLevel.BODY, ContributeFlow.fileName, mono = true))
            // Only the assistant and share sources get a source line; a picked file shows none.
            when (ContributeFlow.source) {
                SOURCE_CLAUDE -> R.string.core_source_claude
                SOURCE_SHARE -> R.string.core_source_share
                else -> null
            }?.let { info.addView(Nx.text(this, TextLevel.META, getString(it), R.color.nx_subtext)) }
            row.addView(info, Nx.weight())
            row.addView(Nx.iconButton(this, R.drawable.ic_nx_close, getString(R.string.cd_remove_file)) {
                // Removing the file clears it in the flow and redraws, which disables next again
                // on this step.
                ContributeFlow.clearFile(this); render()
            })
            body.addFull(row, R.dimen.nx_space_3)
        }
        clipBanner()
    }

    private fun stepNote() {
        heading(R.string.con_step_3, null)
        body.addFull(Nx.text(this, TextLevel.SECONDARY, ContributeFlow.fileName, R.color.nx_subtext, mono = true),
            R.dimen.nx_space_1)
        val note = Nx.input(this, getString(R.string.con_note_hint), ContributeFlow.MAX_NOTE, true)
        note.setText(ContributeFlow.note)
        note.addTextChangedListener(ContributeTextWatcher { ContributeFlow.note = it; ContributeFlow.save(this) })
        body.addFull(note, R.dimen.nx_space_4)
        // A not-available failure gets its own state; any other failure shows its mapped error
        // message.
        submitError?.let { e ->
            body.addFull(
                if (e.isNotAvailable) NxStates.notAvailable(this, getString(R.string.core_contrib_submit_not_available))
                else NxStates.error(this, NxMessages.of(this, e), null),
                R.dimen.nx_space_4,
            )
        }
    }

    /** The reply block found on the clipboard, offered once while the draft is being chosen. */
    private fun clipBanner() {
        // No block held means no banner.
        val block = clip ?: return
        val card = NxStates.banner(this, CardKind.GOOD, getString(R.string.con_clip_banner))
        card.addFull(Nx.text(this, TextLevel.BODY_STRONG, block.title), R.dimen.nx_space_1)
        card.addFull(Nx.button(this, ButtonKind.GOLD, getString(R.string.con_clip_use)) {
            // Clearing first keeps the banner from reappearing on the render that useFile
            // triggers.
            clip = null; useClaudeBlock(block)
        }, R.dimen.nx_space_3)
        card.addFull(Nx.button(this, ButtonKind.TEXT, getString(R.string.con_clip_dismiss)) {
            clip = null; render()
        }, R.dimen.nx_space_1)
        body.addFull(card, R.dimen.nx_space_4)
    }

    /**
     * A blank block title falls back to contribution, so a title Fix becomes Fix.md; the draft
     * body is built with the current note.
     */
    private fun useClaudeBlock(block: ContributionBlock) =
        useFile(block.title.ifBlank { "contribution" } + ".md", block.toDraft(ContributeFlow.note).toBodyText(), SOURCE_CLAUDE)

    /**
     * Every source lands here: the draft is stored, the wizard jumps straight to step 3, and only
     * a picked file skips the shared-in snack.
     */
    private fun useFile(name: String, text: String, source: String) {
        ContributeFlow.setFile(this, name, text, source)
        ContributeFlow.step = 3
        ContributeFlow.save(this)
        if (source != SOURCE_FILE) snack(getString(R.string.con_shared_in))
        render()
    }

    /**
     * A name not ending in .md, .markdown or .txt is refused before any read; notes.MD passes
     * because the name is lowercased first.
     */
    private fun onPicked(uri: Uri) {
        val (name, _) = PrepScan.describe(this, uri)
        val lower = name.lowercase()
        if (TEXT_TYPES.none { lower.endsWith(it) }) { snack(getString(R.string.con_wrong_type)); return }
        // A null read is reported as too large.
        val text = readPickedText(this, uri) ?: run { snack(getString(R.string.con_too_large)); return }
        useFile(name, text, SOURCE_FILE)
    }

    private fun onNext() {
        when (ContributeFlow.step) {
            // Steps 1 and 2 advance with no further check; on step 2 a missing file has already
            // disabled next in render.
            1, 2 -> { ContributeFlow.step++; ContributeFlow.save(this); render() }
            3 -> submit()
            else -> {
                // After submission, done resets the flow to step 1 and returns to the home screen
                // on the contribute tab.
                ContributeFlow.step = 1
                ContributeFlow.save(this)
                startActivity(Nav.home(this, Nav.TAB_CONTRIBUTE))
                finish()
            }
        }
    }

    private fun submit() {
        if (submitting) return
        // A null text means the stored draft can no longer be read.
        val text = ContributeFlow.text(this) ?: run {
            // The draft file is gone: pick it again.
            ContributeFlow.clearFile(this); ContributeFlow.step = 2; ContributeFlow.save(this); render(); return
        }
        // Set before the coroutine starts, so the render below already disables next.
        submitting = true
        submitError = null
        loading(true)
        render()
        // The submit runs in lifecycleScope, so it is cancelled if the activity is destroyed.
        lifecycleScope.launch { submitText(this@ContributeActivity, this@ContributeActivity, text) }
    }

    private companion object {
        /**
         * Source tags stored with the draft; they decide the source line on step 2 and whether
         * useFile shows the shared-in snack.
         */
        const val SOURCE_CLAUDE = "claude"
        const val SOURCE_SHARE = "share"
        const val SOURCE_FILE = "file"
        /**
         * File name given to shared text that does not parse as a reply block.
         */
        const val SHARED_NAME = "shared.md"
        /**
         * Extensions accepted from the picker, matched against the lowercased name.
         */
        val TEXT_TYPES = listOf(".md", ".markdown", ".txt")
    }
}
