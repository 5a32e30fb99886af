package help.nacodex.app.data

/** Run state parsed from its wire form; a missing or unknown value maps to [NONE]. */
enum class RunState {
    NONE, STARTED, FINISHED, FAILED;

    companion object {
        fun of(wire: String?): RunState = when (wire?.trim()?.lowercase()) {
            "started" -> STARTED
            "finished" -> FINISHED
            "failed" -> FAILED
            else -> NONE
        }
    }
}
