package help.nacodex.app.prep

/** The wizard levels. */
enum class PrepLevel {
    L0,
    L1,
    L2,
    L3;

    companion object {
        /** Parse a manifest level string (case-insensitive, trimmed), or null if unknown. */
        fun of(s: String): PrepLevel? = values().firstOrNull { it.name.equals(s.trim(), true) }
    }
}
