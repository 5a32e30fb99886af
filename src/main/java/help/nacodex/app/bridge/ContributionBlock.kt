/*
 * Extracts a fenced contribution from free text and turns it into a ContributionDraft. parse
 * normalizes line endings, finds the opening fence, rejects non-v1 versions, reads key: value
 * headers above a "---" line, then splits the remainder into body and evidence; toDraft copies the
 * fields across.
 */
package help.nacodex.app.bridge

import help.nacodex.app.data.ContributionDraft
import help.nacodex.app.data.ContributionKind

/**
 * A fenced contribution block. Understands template v1 ([OPEN] … [CLOSE]);
 * blocks declaring any other version are ignored.
 */
data class ContributionBlock(
    val version: Int,
    val kind: ContributionKind?,
    val title: String,
    val body: String,
    val evidence: String
) {
    /** Converts this block into a contribution draft. */
    fun toDraft(note: String = "") = ContributionDraft(kind, title, body, evidence, note)

    companion object {
        const val MARKER = "NACODEX-CONTRIBUTION"
        const val OPEN = "<<<NACODEX-CONTRIBUTION v1"
        const val CLOSE = ">>>"
        private const val EVIDENCE = "---evidence---"
        const val MAX_TITLE = 80

        /** Quick presence check for an opening fence. */
        fun contains(text: String?): Boolean =
            text != null && text.contains("<<<NACODEX-CONTRIBUTION", ignoreCase = true)

        fun parse(text: String?): ContributionBlock? {
            if (text == null) return null
            val norm = text.replace("\r\n", "\n").replace('\r', '\n')
            // Whitespace is allowed around the marker, and the fence line must end in a newline;
            // text after the version number on that line is ignored.
            val startRe = Regex("<<<\\s*NACODEX-CONTRIBUTION\\s+v(\\d+)[^\\n]*\\n", RegexOption.IGNORE_CASE)
            val m = startRe.find(norm) ?: return null
            val version = m.groupValues[1].toIntOrNull() ?: return null
            if (version != 1) return null  // only template v1 is understood

            val from = m.range.last + 1
            // The last ">>>" closes the block, so earlier ones stay in the content; with none, to
            // is -1 and parse returns null.
            val to = norm.lastIndexOf(CLOSE)
            if (to < from) return null
            val inner = norm.substring(from, to)

            val lines = inner.trimEnd().split('\n')
            var kind: ContributionKind? = null
            var title = ""
            var bodyStart = 0
            // Without a "---" line no headers are read, and all lines, a "title:" line included,
            // become body.
            val sep = lines.indexOfFirst { it.trim() == "---" }
            if (sep >= 0) {
                for (i in 0 until sep) {
                    val line = lines[i]; val idx = line.indexOf(':')
                    // Skips lines with no colon or nothing before it, since the key would be
                    // empty.
                    if (idx <= 0) continue
                    val key = line.substring(0, idx).trim().lowercase()
                    val value = line.substring(idx + 1).trim()
                    when (key) {
                        "kind", "type" -> kind = ContributionKind.of(value)
                        "title" -> title = value.take(MAX_TITLE)
                    }
                }
                bodyStart = sep + 1
            }
            val rest = lines.drop(bodyStart).joinToString("\n")
            // Evidence starts after the first marker, matched case-insensitively.
            val evIdx = rest.indexOf(EVIDENCE, ignoreCase = true)
            val bodyText = if (evIdx >= 0) rest.substring(0, evIdx) else rest
            // The backticks are stripped only when the text both starts and ends with them.
            val body = bodyText.trim().removeSurrounding("```").trim()
            val evidence = if (evIdx >= 0) rest.substring(evIdx + EVIDENCE.length).trim() else ""
            if (body.isBlank()) return null
            // For a body whose first line is "Fix typo", the title becomes "Fix typo".
            if (title.isBlank()) title = body.lineSequence().first().trimStart().take(MAX_TITLE)
            return ContributionBlock(version, kind, title, body, evidence)
        }
    }
}
