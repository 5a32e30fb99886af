package help.nacodex.app.screens

/** Store the token for the next page of orders. */
internal class AdminHistoryActivityStoreNextOrders(private val activity: AdminHistoryActivity) : (String?) -> Unit {
    override fun invoke(token: String?) { activity.nextOrders = token }
}
