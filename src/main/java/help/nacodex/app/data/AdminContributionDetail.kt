package help.nacodex.app.data

/** The single-contribution read the review view opens from. */
data class AdminContributionDetail(
    val row: AdminContribution,
    /** The contribution body. */
    val body: String,
    val note: String,
    /** null when no eval proposal is available. */
    val proposal: EvalProposal?,
    val consoleTail: String,
    val autopilot: AutopilotState? = null,
)
