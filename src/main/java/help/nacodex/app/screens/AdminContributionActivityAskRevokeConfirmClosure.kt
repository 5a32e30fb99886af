package help.nacodex.app.screens

/** Пустое действие. */
internal object AdminContributionActivityAskRevokeConfirmClosure : () -> Unit {
    override fun invoke() {}
}
