package help.nacodex.app.data

/** One row of the order-status stepper. */
data class StatusStep(
    val phase: OrderPhase,
    /** the per-phase date, or null when not yet reached. */
    val atMs: Long?,
    /** an optional detail. */
    val note: String = "",
    /** whether this is the current step. */
    val active: Boolean = false,
)
