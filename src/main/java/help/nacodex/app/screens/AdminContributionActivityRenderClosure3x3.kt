package help.nacodex.app.screens

/** Строка с маркером списка. */
internal object AdminContributionActivityRenderClosure3x3 : (String) -> CharSequence {
    override fun invoke(reason: String): CharSequence = "\u2022 $reason"
}
