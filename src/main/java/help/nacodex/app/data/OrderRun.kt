package help.nacodex.app.data

/** A run's backend state, start/finish times and exit code. */
data class OrderRun(val state: RunState, val startedAtMs: Long?, val finishedAtMs: Long?, val exit: Int?) {
    /** True only when the run is FINISHED with exit code 0. */
    val readyToDeliver: Boolean get() = state == RunState.FINISHED && exit == 0
}
