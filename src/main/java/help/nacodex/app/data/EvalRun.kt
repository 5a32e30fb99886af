package help.nacodex.app.data

data class EvalRun(
    val state: RunState,
    val startedAtMs: Long?,
    val finishedAtMs: Long?,
    val exit: Int?,
    val account: String,
    /** A started run that is stalled does not count as running. */
    val stalled: Boolean,
) {
    val running: Boolean get() = state == RunState.STARTED && !stalled
    companion object {
        val NONE = EvalRun(RunState.NONE, null, null, null, "", false)
    }
}
