/*
 * Wraps the activity's requote call as a no-argument function value.
 */
package help.nacodex.app.screens

/** Re-runs the activity's quote. */
internal class RequoteCallback(private val activity: CatalogActivity) : () -> Unit {
    override fun invoke() {
        activity.requote()
    }
}
