package help.nacodex.app.net

internal object LiveGatewayAdminContributionsQClosure : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence = NxApi.seg(it)
}
