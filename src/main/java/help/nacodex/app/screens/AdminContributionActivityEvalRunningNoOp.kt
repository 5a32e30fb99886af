package help.nacodex.app.screens

/** Пустое действие. */
internal object AdminContributionActivityEvalRunningNoOp : () -> Unit {
    override fun invoke() {}
}
