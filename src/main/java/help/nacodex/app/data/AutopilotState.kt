package help.nacodex.app.data

data class AutopilotState(
    val state: String,
    val reasons: List<String>,
    val spotcheck: Boolean,
    val decision: AutopilotDecision? = null,
) {
    /** A hold with the spot-check flag set and at least one reason starting with the spot-check prefix. */
    val isSpotcheckHold: Boolean
        get() = isHold && spotcheck && reasons.any { it.startsWith(SPOTCHECK_REASON_PREFIX) }

    val isHold: Boolean get() = state == "hold"

    companion object { const val SPOTCHECK_REASON_PREFIX = "spot-check:" }
}
