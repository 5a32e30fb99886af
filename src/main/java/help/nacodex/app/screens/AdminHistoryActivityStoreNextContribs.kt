package help.nacodex.app.screens

/** Store the token for the next page of contributions. */
internal class AdminHistoryActivityStoreNextContribs(private val activity: AdminHistoryActivity) : (String?) -> Unit {
    override fun invoke(token: String?) { activity.nextContribs = token }
}
