package help.nacodex.app.screens

class ProfileTabOpenCopyright internal constructor(private val host: HomeActivity) : () -> Unit {
    override fun invoke() {
        host.openUrl("https://portal.example/copyright.html")
    }
}
