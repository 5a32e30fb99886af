package help.nacodex.app.ui

/**
 * One slot of the timeline rail: step name, time, note, progress state and whether it failed.
 */
data class TimelineStep(val name: String, val time: String, val note: String, val state: StepState, val failed: Boolean = false)
