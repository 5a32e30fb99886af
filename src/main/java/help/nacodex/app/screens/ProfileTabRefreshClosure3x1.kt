package help.nacodex.app.screens

class ProfileTabRefreshClosure3x1 internal constructor(private val tab: ProfileTab) : () -> Unit {
    override fun invoke() {
        tab.refresh()
    }
}
