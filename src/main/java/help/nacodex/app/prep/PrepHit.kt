package help.nacodex.app.prep

/** One finding reported by a prep scan. */
data class PrepHit(
    val ruleId: String,
    val path: String,
    val line: Int?,
    val severity: HitSeverity,
    val kind: RuleKind?,
    val description: String,
    val action: String,
    val count: Int = 1,
)
