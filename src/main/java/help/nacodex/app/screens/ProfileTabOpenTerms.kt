/*
 * Opens the portal's terms page through the host activity's URL opener.
 */
package help.nacodex.app.screens

class ProfileTabOpenTerms internal constructor(private val host: HomeActivity) : () -> Unit {
    override fun invoke() {
        host.openUrl("https://portal.example/terms.html")
    }
}
