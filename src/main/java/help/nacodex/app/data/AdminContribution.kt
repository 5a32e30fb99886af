package help.nacodex.app.data

/**
 * One row of the operator console's pending-contributions queue. Metadata only; the
 * contribution body itself is carried separately by [AdminContributionDetail].
 *
 * @property evalRun The eval run summary for this row; [EvalRun.NONE] when no run is known.
 */
data class AdminContribution(
    val contribution: Contribution,
    val wallet: String,
    /** Byte length of the contribution body. */
    val bodyBytes: Long,
    val evalRun: EvalRun = EvalRun.NONE,
    val autopilot: AutopilotState? = null,
)
