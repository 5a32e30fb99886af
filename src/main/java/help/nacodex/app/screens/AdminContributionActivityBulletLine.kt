package help.nacodex.app.screens

/** Строка с маркером списка. */
internal object AdminContributionActivityBulletLine : (String) -> CharSequence {
    override fun invoke(reason: String): CharSequence = "\u2022 $reason"
}
