/*
 * Suspend block that reads the contributions from the repository for the tab's host and returns
 * the loaded result unchanged.
 */
package help.nacodex.app.screens

import help.nacodex.app.data.Contribution
import kotlinx.coroutines.CoroutineScope

/** Loads the contributions for a [HomeTab] refresh. */
internal class HomeTabLoadContributions(private val tab: HomeTab) :
    suspend (CoroutineScope) -> Repo.Loaded<Contribution> {
    override suspend fun invoke(scope: CoroutineScope): Repo.Loaded<Contribution> =
        Repo.contributions(tab.host)
}
