package help.nacodex.app.data

/**
 * A contribution built in-app and ready to submit. [toBodyText] composes the body +
 * metadata into a single text.
 */
data class ContributionDraft(
    val kind: ContributionKind?,
    val title: String,
    val body: String,
    val evidence: String,
    val note: String,
) {
    /** The submit body — a markdown prose form. */
    fun toBodyText(): String = buildString {
        if (title.isNotBlank() && !body.trimStart().startsWith("#")) {
            append("# ").append(title.trim()).append("\n\n")
        }
        val k = kind
        if (k != null) append("Kind: ").append(k.wire).append("\n\n")
        append(body.trim())
        if (evidence.isNotBlank()) {
            append("\n\n## Evidence\n\n```\n").append(evidence.trim()).append("\n```\n")
        }
    }
}
