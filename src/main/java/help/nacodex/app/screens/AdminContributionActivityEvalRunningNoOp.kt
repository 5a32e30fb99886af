package help.nacodex.app.screens

/** An action that does nothing. */
internal object AdminContributionActivityEvalRunningNoOp : () -> Unit {
    override fun invoke() {}
}
