package help.nacodex.app.screens

/** Store the token for the next page of orders. */
internal class AdminHistoryActivityLoadErrClosure1x1(private val activity: AdminHistoryActivity) : (String?) -> Unit {
    override fun invoke(token: String?) { activity.nextOrders = token }
}
