package help.nacodex.app.screens

/** The line with a bullet in front. */
internal object AdminContributionActivitySweepBulletLine : (String) -> CharSequence {
    override fun invoke(s: String): CharSequence = "\u2022 $s"
}
