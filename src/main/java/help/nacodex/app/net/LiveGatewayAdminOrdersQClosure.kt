package help.nacodex.app.net

internal object LiveGatewayAdminOrdersQClosure : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence = NxApi.seg(it)
}
