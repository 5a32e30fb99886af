package help.nacodex.app.prep

/**
 * Everything the prep check can report, with no value in it.
 */
data class PrepReport(
    val level: PrepLevel,
    val rulesVersion: String,
    val blocks: List<PrepHit>,
    val warns: List<PrepHit>,
    val fileCount: Int,
    val totalUnzippedBytes: Long,
    val androidDetected: Boolean,
    val manifest: PrepManifest?,
    val manifestState: ManifestState,
    val unscannedFiles: Int,
    val suppressedHits: Int,
    val sizeExceeded: Boolean,
    val corrupt: Boolean,
    /**
     * The entries the audit counts. Empty means every file; otherwise the
     * counted fields below are read through [auditedBytes] and [auditedAndroid].
     */
    val countRule: String = "",
    val countedBytes: Long = 0,
    val countedFiles: Int = 0,
    val countedAndroid: Boolean = false,
) {
    val auditedBytes: Long get() = if (countRule.isEmpty()) totalUnzippedBytes else countedBytes
    val auditedAndroid: Boolean get() = if (countRule.isEmpty()) androidDetected else countedAndroid
    val canUpload: Boolean get() = refusal == null

    /** Nothing to audit. An empty zip, or a count rule that matched no file. */
    val nothingToAudit: Boolean
        get() = fileCount == 0 || (countRule.isNotEmpty() && countedFiles == 0)

    /**
     * The one reason this zip cannot be uploaded, or null. Rotation is not
     * here: it is a prompt, and it does not refuse.
     */
    val refusal: UploadRefusal?
        get() = when {
            corrupt -> UploadRefusal.UNREADABLE
            sizeExceeded -> UploadRefusal.TOO_LARGE
            nothingToAudit -> UploadRefusal.NOTHING_TO_AUDIT
            blocks.isNotEmpty() -> UploadRefusal.BLOCKED
            else -> null
        }

    /** The block hits of one class. */
    fun blocksOf(kind: BlockKind): List<PrepHit> =
        blocks.filter { BlockKind.of(it.ruleId) == kind }

    /** Warnings, or a manifest that asks to confirm a rotation, need the user's confirmation. */
    val needsConfirm: Boolean get() =
        warns.isNotEmpty() || manifest?.needsRotationConfirm == true

    /**
     * The fix request: the rule ids and the file paths go out, and not one value.
     */
    fun fixRequestText(): String = buildString {
        appendLine("Nacodex prep scan found these items in my ZIP (level ${level.name}, rules $rulesVersion). Fix them in the prep copy, then zip again.")
        appendLine("Each line is: severity, rule, file, line. No values are shown.")
        appendLine()
        for (h in blocks + warns) {
            append(if (h.severity == HitSeverity.BLOCK) "BLOCK " else "WARN  ")
            append(h.ruleId).append("  ").append(h.path)
            h.line?.let { append(":").append(it) }
            if (h.count > 1) append("  (").append(h.count).append(" files)")
            appendLine()
        }
        if (suppressedHits > 0) {
            appendLine()
            appendLine("Plus $suppressedHits more hits in the same files.")
        }
    }
}
