package help.nacodex.app.data

/** The kinds of community contribution, with their wire names. */
enum class ContributionKind(val wire: String) {
    INCIDENT("incident"),
    RULE("rule"),
    GUIDE("guide"),
    IMPROVEMENT("improvement");

    companion object {
        fun of(wire: String): ContributionKind? =
            entries.firstOrNull { it.wire.equals(wire.trim(), ignoreCase = true) }
    }
}
