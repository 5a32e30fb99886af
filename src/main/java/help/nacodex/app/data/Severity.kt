package help.nacodex.app.data

/** The five severities, most → least serious, each with its wire id. */
enum class Severity(val wire: String) {
    CRITICAL("critical"), HIGH("high"), MEDIUM("medium"), LOW("low"), INFO("info");

    companion object {
        fun of(wire: String): Severity {
            val w = wire.trim().lowercase()
            return if (w == "med") MEDIUM else entries.firstOrNull { it.wire == w } ?: INFO
        }
    }
}
