/*
 * Retry callback that reruns the profile tab's refresh.
 */
package help.nacodex.app.screens

class ProfileTabRetryRefresh internal constructor(private val tab: ProfileTab) : () -> Unit {
    override fun invoke() {
        tab.refresh()
    }
}
