package help.nacodex.app.screens

/** An action that does nothing. */
internal object AdminContributionActivityConfirmRevokeNoOp : () -> Unit {
    override fun invoke() {}
}
