/*
 * Builds prompt texts for an outside AI assistant and wraps them in Android share-sheet intents,
 * then watches the clipboard for the reply block. Each public hand-off (draft, finding, report,
 * audit prep, fix request) builds a full text and a short text and passes both, with a lazy
 * attachment recipe, to textFirst; the result is wrapped in a chooser. textFirst sends the full
 * text inline when it fits SHARE_TEXT_MAX. Otherwise it runs the recipe, which copies assets or
 * writes generated Markdown into cacheDir/share and exposes them through FileProvider. The object
 * keeps no state in memory; the only shared state is that share directory and the clipboard hash
 * that checkClipboard keeps in SharedPreferences.
 */
package help.nacodex.app.bridge

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import help.nacodex.app.R
import help.nacodex.app.auth.SessionStore
import help.nacodex.app.data.AuditResult
import help.nacodex.app.data.Finding
import help.nacodex.app.prep.PrepLevel
import help.nacodex.app.prep.PrepReport
import java.io.File

/**
 * Bridge to Claude. The app writes a ready-made prompt (plus the rulebook from
 * its assets) and hands it over with an Android share sheet. The reply comes
 * back as a contribution block (ContributionBlock), recognised when it is on
 * the clipboard.
 */
object ClaudeBridge {

    /**
     * These names are used both as AssetManager paths and, in the send recipes, as the attachment
     * file names in cacheDir/share, so renaming one also changes what the receiving app sees.
     */
    const val GUIDE_ASSET = "NACODEX_Contribution_Guide_v3.4.md"
    const val PATTERNS_ASSET = "secret_patterns.json"
    const val PREP_GUIDE_ASSET = "AUDIT_PREP_GUIDE.md"
    const val PREP_PROMPTS_ASSET = "AI_PROMPT_AUDIT_PREP.md"

    /** Handoffs above this travel as file attachments instead of inline text. */
    const val SHARE_TEXT_MAX = 100_000

    /** Contributor ID used when no usable signed-in wallet is available. */
    const val APP_CONTRIBUTOR_ID = "Nacodex Help app"

    /**
     * Contributor ID used in the prompt: the shortened wallet (first and last
     * four characters) when it is longer than 10 characters, otherwise the
     * app's own contributor ID.
     */
    fun contributorId(wallet: String?): String {
        // A null wallet becomes an empty string and so falls to APP_CONTRIBUTOR_ID. For example,
        // "ABCDEFGHIJKL" (12 characters) gives "ABCD…IJKL", while a wallet of exactly 10
        // characters is replaced by the app ID.
        val w = wallet?.trim().orEmpty()
        return if (w.length > 10) w.take(4) + "…" + w.takeLast(4) else APP_CONTRIBUTOR_ID
    }

    /**
     * The prompt body: instructions plus the form the reply must come back in.
     * It points to the rulebook's own method (Part 1 Steps 1 to 5) rather than
     * restating it.
     */
    fun contributionPrompt(topic: String, draft: String, contributorId: String = APP_CONTRIBUTOR_ID): String =
        buildString {
            append("Help me write a Nacodex contribution. The Nacodex Contribution Guide ")
            append("(below, or attached) is the rulebook: follow it whole, Rule 1 ")
            append("(privacy) above all. First run its end-of-session sweep over this ")
            append("session (Part 1, Steps 1 to 5), then write the complete output file ")
            append("from its Part 2 template, then run its privacy search. The reply ")
            append("format below never shortens that method. Ask me only for what the ")
            append("session does not show.\n\n")
            // A blank topic or blank notes are left out rather than sent as empty labelled lines;
            // both are trimmed.
            if (topic.isNotBlank()) append("Topic: ").append(topic.trim()).append("\n\n")
            if (draft.isNotBlank()) append("My notes so far:\n").append(draft.trim()).append("\n\n")
            append("When it is ready, answer with exactly one block in this format; ")
            append("inside it goes the complete file, from its first heading to Guide ")
            append("feedback, strongest discovery first:\n\n")
            // The reply comes back through checkClipboard, which accepts text only when
            // ContributionBlock.contains and ContributionBlock.parse both succeed on it, so these
            // markers and separators describe the shape the user is asked to return.
            append("<<<NACODEX-CONTRIBUTION v1\n")
            append("kind: incident | rule | guide | improvement\n")
            append("title: Discovery 1's title, at most 80 characters\n")
            append("---\n")
            append("the complete contribution file: Quick summary, Sweep ledger, ")
            append("Sweep summary, Coverage, Skipped lines, every discovery, Minor ")
            append("notes, Guide feedback\n")
            append("---evidence---\n")
            append("optional: an invented sketch or paraphrased log, never code from my project\n")
            append(">>>\n\n")
            // The ID is inserted verbatim between quotes, so the shortened wallet or the app ID is
            // what appears in the reply.
            append("Contributor ID: write \"").append(contributorId).append("\" exactly - my signed-in ")
            append("wallet in short form, never the full address; the app's sign-in ")
            append("identifies me; leave out the email steps. Every count and search ")
            append("result in the file comes from something you ran in this session; ")
            append("a step you did not run reads NOT RUN.\n\n")
            append("Then I will share your answer back to the Nacodex app.")
        }

    /**
     * Share the draft into Claude: if it is too large for inline delivery, the
     * guide travels as a cache-dir FileProvider attachment and the text carries
     * only the prompt.
     */
    fun draftWithClaude(ctx: Context, topic: String, draft: String): Intent {
        // The session wallet passes through contributorId, so the prompt carries only the
        // shortened form or the app ID.
        val cid = contributorId(SessionStore.current(ctx)?.wallet)
        val prompt = contributionPrompt(topic, draft, cid)
        val guide = assetText(ctx, GUIDE_ASSET)
        // full is the inline candidate with the guide appended as a named section. prompt alone is
        // kept as the short text that goes inline when attachments replace the guide.
        val full = if (guide == null) prompt else prompt + section(GUIDE_ASSET, guide)
        // The lambda runs only when full exceeds SHARE_TEXT_MAX, so the asset copies are written
        // to the cache only in that case.
        val intent = textFirst(full, prompt, "Nacodex contribution") { draftWithClaudeSend(ctx) }
        return chooser(intent, ctx.getString(R.string.con_draft_claude))
    }

    /** The send recipe for a contribution handoff; guide and patterns ride along. */
    private fun draftWithClaudeSend(ctx: Context): List<Uri> =
        listOfNotNull(assetToShareFile(ctx, GUIDE_ASSET, GUIDE_ASSET),
            assetToShareFile(ctx, PATTERNS_ASSET, PATTERNS_ASSET))

    /**
     * Share one finding into Claude. The payload carries the severity, location,
     * description, suggested fix and the audit's depth and score as context.
     */
    fun askAboutFinding(ctx: Context, result: AuditResult, finding: Finding): Intent {
        // The same text serves as both full and short text. If it ever exceeds the limit, the
        // empty recipe makes textFirst cut it to SHARE_TEXT_MAX characters.
        val text = buildString {
            append("I got this finding in a Nacodex code audit and want to understand and fix it.\n\n")
            append("Severity: ").append(finding.severity.wire.uppercase()).append('\n')
            append("Area: ").append(finding.category).append('\n')
            append("Location: ").append(finding.file)
            // The line number is optional: "src/A.kt" with no line, or "src/A.kt:42" with one.
            finding.line?.let { append(':').append(it) }
            append('\n')
            append("Finding: ").append(finding.description).append('\n')
            append("Suggested fix: ").append(finding.remediation).append("\n\n")
            append("Audit context: depth ").append(result.depth)
            append(", compliance score ").append(scoreText(result))
            append(" (").append(result.verdict).append(").\n\n")
            append("Explain why this matters, whether it could be a false positive, ")
            append("and how to fix it step by step. Ask me for the relevant code if you need it.")
        }
        val intent = textFirst(text, text, "Nacodex finding ${finding.id}", ::askAboutFindingSend)
        return chooser(intent, ctx.getString(R.string.ord_ask_claude))
    }

    /** The send recipe for a finding hand-off; no attachments. */
    private fun askAboutFindingSend(): List<Uri> = emptyList()

    /**
     * Hand a whole report to Claude. Within the share limit the full report
     * Markdown travels inline; above it the Markdown is attached as a file
     * (see [textFirst]).
     */
    fun askAboutReport(ctx: Context, result: AuditResult): Intent {
        // A blank verdict is shown as "-" so the sentence stays readable.
        val instruction = "I got this Nacodex code audit report (verdict ${result.verdict.ifBlank { "-" }}, " +
            "compliance score ${scoreText(result)}). Help me understand the findings, " +
            "which to fix first and how. Ask me for code if you need it."
        val md = reportMarkdown(result)
        // Any character other than a letter, digit, underscore or hyphen becomes an underscore, so
        // the audit ID can sit in a file name; "a/b 1" yields Nacodex_report_a_b_1.md.
        val name = "Nacodex_report_" + result.auditId.replace(Regex("[^A-Za-z0-9_-]"), "_") + ".md"
        // The short text names the attachment, and the recipe writes that same Markdown under that
        // same name, so the two stay consistent.
        val intent = textFirst(instruction + "\n\n" + md,
            "$instruction\n\nThe full report is attached as $name.",
            "Nacodex report ${result.auditId}") { askAboutReportSend(ctx, md, name) }
        return chooser(intent, ctx.getString(R.string.core_ask_claude_report))
    }

    /** The send recipe for a report hand-off; the Markdown rides along. */
    private fun askAboutReportSend(ctx: Context, md: String, name: String): List<Uri> =
        listOfNotNull(textToShareFile(ctx, md, name))

    /**
     * The score is shown out of 1000, so 734 becomes "734 / 1000"; a null score reads "not
     * scored".
     */
    private fun scoreText(result: AuditResult): String =
        result.complianceScore?.let { "$it / 1000" } ?: "not scored"

    /** The report Markdown as received, or a generated outline if it was absent. */
    fun reportMarkdown(result: AuditResult): String {
        // Received Markdown that is not blank is returned unchanged; only a null or blank report
        // falls through to the outline built from the structured fields.
        val md = result.reportMarkdown
        if (!md.isNullOrBlank()) return md
        return buildString {
            append("# Nacodex audit report ").append(result.auditId).append("\n\n")
            append("Verdict: ").append(result.verdict.ifBlank { "-" }).append("\n\n")
            append("Compliance score: ").append(scoreText(result)).append('\n')
            // Each finding becomes a level-two heading: the severity's wire value in upper case,
            // then the category, or the finding ID when the category is blank.
            for (f in result.findings) {
                append("\n## ").append(f.severity.wire.uppercase()).append(" - ")
                    .append(f.category.ifBlank { f.id }).append("\n\n")
                // The location line is omitted when the file is blank; ":line" is appended only
                // when a line is present.
                if (f.file.isNotBlank()) {
                    append("Location: `").append(f.file)
                        .append(if (f.line != null) ":${f.line}" else "").append("`\n\n")
                }
                append(f.description).append('\n')
                if (f.remediation.isNotBlank()) append("\nFix: ").append(f.remediation).append('\n')
            }
        }
    }

    /**
     * Share one level's prep prompt plus the audit-prep guide and patterns,
     * inline or, when too long, as attachments.
     */
    fun prepPrompt(ctx: Context, level: PrepLevel): Intent {
        // When the prompts asset is unreadable or has no prompt for this level, a built-in
        // sentence naming the level is used instead.
        val prompt = prepPromptText(ctx, level) ?: "Prepare my project for a Nacodex audit at level ${level.name}, following the attached AUDIT_PREP_GUIDE.md."
        val guide = assetText(ctx, PREP_GUIDE_ASSET)
        // The guide and the patterns are each appended as a named section only when their asset
        // can be read.
        val patterns = assetText(ctx, PATTERNS_ASSET)
        val text = prompt +
            (if (guide != null) section(PREP_GUIDE_ASSET, guide) else "") +
            (if (patterns != null) section(PATTERNS_ASSET, patterns) else "")
        // The short text is the prompt alone; when the combined text is too long, the guide and
        // patterns travel as attachments instead.
        val intent = textFirst(text, prompt, "Nacodex audit prep ${level.name}") { prepPromptSend(ctx) }
        return chooser(intent, ctx.getString(R.string.prep_send_prompt))
    }

    /** The send recipe for a prep handoff; guide and patterns ride along. */
    private fun prepPromptSend(ctx: Context): List<Uri> =
        listOfNotNull(assetToShareFile(ctx, PREP_GUIDE_ASSET, PREP_GUIDE_ASSET),
            assetToShareFile(ctx, PATTERNS_ASSET, PATTERNS_ASSET))

    /** The prompt for [level] from the prep prompts asset, or null if the asset or prompt is missing. */
    fun prepPromptText(ctx: Context, level: PrepLevel): String? {
        // Any read failure, including a missing asset, returns null, which sends prepPrompt to its
        // built-in fallback.
        val md = try {
            ctx.assets.open(PREP_PROMPTS_ASSET).use { it.readBytes().toString(Charsets.UTF_8) }
        } catch (e: Exception) {
            return null
        }
        return extractPrompt(md, level)
    }

    /** The first fenced block after the "## Prompt <level>" heading, trimmed. */
    fun extractPrompt(md: String, level: PrepLevel): String? {
        // CRLF is normalised so that the multiline heading regex and the "\n```" closing search
        // both see uniform line ends.
        val text = md.replace("\r\n", "\n")
        // MULTILINE lets ^ and $ match at each line, and only the first matching heading is used.
        // The \b after the name keeps L1 from matching a heading for L12.
        val heading = Regex("^##\\s+Prompt\\s+" + level.name + "\\b.*$", RegexOption.MULTILINE)
            .find(text) ?: return null
        // The search starts at the heading's last character, so the first fence after the heading
        // is taken wherever it lies.
        val fence = text.indexOf("```", heading.range.last)
        if (fence < 0) return null
        // This skips the opening fence line, including any language tag; the content starts after
        // its newline.
        val lineEnd = text.indexOf('\n', fence)
        if (lineEnd < 0) return null
        // The closing fence must begin a line, and the search starts at lineEnd so the opening
        // fence is never matched. For "```\nabc\n```": fence is 0, lineEnd is 3, close is 7, and
        // the result is "abc".
        val close = text.indexOf("\n```", lineEnd)
        if (close < 0) return null
        return text.substring(lineEnd + 1, close).trim()
    }

    /**
     * The request asking the user's assistant to commit the verification file
     * with [token] to the top level of the repository's default branch.
     */
    fun repoVerifyText(owner: String, name: String, path: String, token: String): String = buildString {
        // The request fixes the repository, file path, branch and exact contents, so the committed
        // file holds nothing but the token.
        append("Please add one file to my GitHub repository ").append(owner).append('/').append(name)
            .append(" so Nacodex can confirm I own it.\n\n")
        append("File name: ").append(path).append(" (at the top level of the repository, ")
            .append("not in a folder)\n")
        append("Branch: the repository's default branch\n")
        append("Contents: exactly the token below, nothing else (no quotes, no extra lines):\n\n")
        // The token stands alone on its own line, followed by a blank line, so copying it picks up
        // no surrounding text.
        append(token).append("\n\n")
        append("Commit it to the default branch and push. Do not change any other file. ")
            .append("The repository must stay public until Nacodex has downloaded it.")
    }

    /** Hand the verification request to Claude (or any assistant) as plain text. */
    fun repoVerifyInstructions(ctx: Context, owner: String, name: String, path: String, token: String): Intent {
        // This hand-off always goes inline, with no size check and no attachments, unlike the
        // others.
        val text = repoVerifyText(owner, name, path, token)
        return chooser(textIntent(text, ctx.getString(R.string.core_repo_ai_subject)),
            ctx.getString(R.string.core_repo_ai))
    }

    /** Hand the scan's fix-request markdown to the user's assistant, inline or as an attachment. */
    fun prepFixRequest(ctx: Context, report: PrepReport): Intent {
        // The fix request is both the inline full text and the attachment contents. The short text
        // only names the attachment, and that name matches the file written in prepFixRequestSend.
        val md = report.fixRequestText()
        val intent = textFirst(md, "The scan results of my project are attached as Nacodex_prep_fixes.md.",
            "Nacodex prep fixes") { prepFixRequestSend(ctx, md) }
        return chooser(intent, ctx.getString(R.string.core_copy_fix_request))
    }

    /** The send recipe for a fix request; the scan results ride along. */
    private fun prepFixRequestSend(ctx: Context, md: String): List<Uri> =
        listOfNotNull(textToShareFile(ctx, md, "Nacodex_prep_fixes.md"))

    private fun assetText(ctx: Context, name: String): String? =
        try {
            // The whole asset is read into memory and decoded as UTF-8.
            ctx.assets.open(name).use { it.readBytes().toString(Charsets.UTF_8) }
        } catch (e: Exception) {
            null // A missing asset leaves its section out
        }

    /** Copy an asset into cacheDir/share and return its FileProvider URI. */
    fun assetToShareFile(ctx: Context, asset: String, fileName: String): Uri? =
        try {
            // mkdirs leaves an existing directory in place. A file of the same name is
            // overwritten, so repeated shares reuse one cache file per name.
            val dir = File(ctx.cacheDir, SHARE_DIR).apply { mkdirs() }
            val out = File(dir, fileName)
            ctx.assets.open(asset).use { input -> out.outputStream().use { input.copyTo(it) } }
            // getUriForFile throws when no FileProvider with this authority covers the file; the
            // catch turns that, like any copy failure, into null.
            FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", out)
        } catch (e: Exception) {
            Log.w(TAG, "share file failed: ${e.javaClass.simpleName}")
            null // Share without the attachment rather than crash
        }

    /** Spool generated text to cacheDir/share and return its FileProvider URI. */
    fun textToShareFile(ctx: Context, text: String, fileName: String): Uri? =
        try {
            val dir = File(ctx.cacheDir, SHARE_DIR).apply { mkdirs() }
            val out = File(dir, fileName)
            // writeText encodes as UTF-8 and replaces any earlier file of the same name.
            out.writeText(text)
            FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", out)
        } catch (e: Exception) {
            Log.w(TAG, "share file failed: ${e.javaClass.simpleName}")
            null // Share without the attachment rather than crash
        }

    /**
     * This preference file and key hold the hash of the last block that checkClipboard returned.
     */
    private const val CLIP_PREFS = "nx_bridge"
    private const val K_LAST_CLIP = "last_clip_hash"
    private const val SHARE_DIR = "share"
    private const val TAG = "NxBridge"

    /** Plain-text send intent. */
    private fun textIntent(text: String, subject: String): Intent =
        Intent(Intent.ACTION_SEND).apply {
            // The type stays text/plain here and also in textFirst when streams are attached.
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
            putExtra(Intent.EXTRA_SUBJECT, subject)
        }

    /**
     * Build a text/plain send. Within [SHARE_TEXT_MAX] the full text goes inline.
     * Above it the [attachments] recipe runs: its URIs become EXTRA_STREAM with a
     * read grant and the short text goes inline; with no attachments the full
     * text is cut to [SHARE_TEXT_MAX].
     */
    internal fun textFirst(
        full: String,
        short: String,
        subject: String,
        attachments: () -> List<Uri>,
    ): Intent {
        // The length is counted in UTF-16 chars, not bytes. Within the limit, the attachment
        // recipe never runs.
        if (full.length <= SHARE_TEXT_MAX) return textIntent(full, subject)
        val uris = attachments()
        // If the recipe produced no URIs, the full text goes inline, cut to the limit, and nothing
        // is attached.
        if (uris.isEmpty()) return textIntent(full.take(SHARE_TEXT_MAX), subject)
        // A single URI uses ACTION_SEND with one EXTRA_STREAM; several need ACTION_SEND_MULTIPLE
        // with an ArrayList extra.
        return Intent(if (uris.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE).apply {
            type = "text/plain"
            // The short text is capped as well, so the inline part never exceeds SHARE_TEXT_MAX.
            putExtra(Intent.EXTRA_TEXT, short.take(SHARE_TEXT_MAX))
            putExtra(Intent.EXTRA_SUBJECT, subject)
            if (uris.size == 1) {
                putExtra(Intent.EXTRA_STREAM, uris[0])
            } else {
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            }
            // The read grant from FLAG_GRANT_READ_URI_PERMISSION applies to URIs in the ClipData.
            // Each attachment is therefore added here as well as in EXTRA_STREAM.
            clipData = ClipData.newRawUri("share", uris[0]).apply {
                for (uri in uris.drop(1)) addItem(ClipData.Item(uri))
            }
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    /**
     * The chooser makes the user pick the receiving app for every hand-off.
     */
    private fun chooser(intent: Intent, title: String): Intent = Intent.createChooser(intent, title)

    /**
     * trimEnd drops trailing whitespace from the body; the header reads, for example, "=====
     * AUDIT_PREP_GUIDE.md =====".
     */
    private fun section(name: String, body: String) = "\n\n===== $name =====\n\n${body.trimEnd()}"

    /**
     * Read the clipboard once and return a [ContributionBlock] only if there is
     * a new block (by content hash; the same block is offered once, not on
     * every call).
     */
    fun checkClipboard(ctx: Context): ContributionBlock? { return try {
        // Each early return, like the catch below, means "no new block" to the caller.
        val cm = ctx.getSystemService(ClipboardManager::class.java) ?: return null
        val desc = cm.primaryClipDescription ?: return null
        // The clipboard description must offer plain text or a text subtype before the clip itself
        // is read.
        if (!desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) &&
            !desc.hasMimeType("text/*")
        ) return null
        // Only the first clip item is read; coerceToText turns a non-text item into text where it
        // can.
        val text = cm.primaryClip?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)?.coerceToText(ctx)?.toString() ?: return null
        if (!ContributionBlock.contains(text)) return null
        // The hash is compared with the stored one, so a block that was already returned is
        // skipped on later calls.
        val hash = text.hashCode()
        val prefs = ctx.getSharedPreferences(CLIP_PREFS, Context.MODE_PRIVATE)
        if (prefs.getInt(K_LAST_CLIP, 0) == hash) return null
        // The hash is stored only after parsing succeeds, so text that fails to parse is not
        // remembered and is tried again on the next call.
        val parsed = ContributionBlock.parse(text) ?: return null
        prefs.edit().putInt(K_LAST_CLIP, hash).apply()
        parsed
    } catch (e: Exception) {
        // Best effort: a failed read only means no block is offered.
        Log.w(TAG, "clipboard check failed: ${e.javaClass.simpleName}")
        null
    } }
}
