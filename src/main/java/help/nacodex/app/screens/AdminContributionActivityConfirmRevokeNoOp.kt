package help.nacodex.app.screens

/** Пустое действие. */
internal object AdminContributionActivityConfirmRevokeNoOp : () -> Unit {
    override fun invoke() {}
}
