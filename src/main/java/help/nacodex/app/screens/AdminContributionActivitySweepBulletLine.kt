package help.nacodex.app.screens

/** Строка с маркером списка. */
internal object AdminContributionActivitySweepBulletLine : (String) -> CharSequence {
    override fun invoke(s: String): CharSequence = "\u2022 $s"
}
