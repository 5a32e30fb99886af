/*
 * Opens the portal's privacy page through the host activity's URL opener.
 */
package help.nacodex.app.screens

class ProfileTabOpenPrivacy internal constructor(private val host: HomeActivity) : () -> Unit {
    override fun invoke() {
        host.openUrl("https://portal.example/privacy.html")
    }
}
