package help.nacodex.app.screens

import help.nacodex.app.data.Order
import kotlinx.coroutines.CoroutineScope

/** Loads the orders for a [HomeTab] refresh. */
internal class HomeTabLoadOrders(private val tab: HomeTab) :
    suspend (CoroutineScope) -> Repo.Loaded<Order> {
    override suspend fun invoke(scope: CoroutineScope): Repo.Loaded<Order> =
        Repo.orders(tab.host)
}
