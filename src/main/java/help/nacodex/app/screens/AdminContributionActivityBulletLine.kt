package help.nacodex.app.screens

/** The line with a bullet in front. */
internal object AdminContributionActivityBulletLine : (String) -> CharSequence {
    override fun invoke(reason: String): CharSequence = "\u2022 $reason"
}
