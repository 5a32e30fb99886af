/*
 * Starts the admin contribution detail screen for the wrapped contribution's id, using the intent
 * built by Nav.
 */
package help.nacodex.app.screens

import help.nacodex.app.data.AdminContribution

/** Open the contribution's detail page. */
internal class AdminAutopilotActivityOpenContribution(
    private val activity: AdminAutopilotActivity,
    private val contribution: AdminContribution,
) : () -> Unit {
    override fun invoke() {
        activity.startActivity(Nav.adminContribution(activity, contribution.contribution.id))
    }
}
