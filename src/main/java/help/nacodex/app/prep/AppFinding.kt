package help.nacodex.app.prep

/** App-layer finding: rule id, level, severity and description. */
class AppFinding(
    val id: String,
    val level: PrepLevel,
    val severity: HitSeverity,
    val description: String,
)
