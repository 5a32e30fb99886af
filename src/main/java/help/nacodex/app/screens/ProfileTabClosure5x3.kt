package help.nacodex.app.screens

class ProfileTabClosure5x3 internal constructor(private val host: HomeActivity) : () -> Unit {
    override fun invoke() {
        host.openUrl("https://portal.example/terms.html")
    }
}
