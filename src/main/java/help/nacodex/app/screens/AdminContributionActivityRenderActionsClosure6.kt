package help.nacodex.app.screens

/** Пустое действие. */
internal object AdminContributionActivityRenderActionsClosure6 : () -> Unit {
    override fun invoke() {}
}
