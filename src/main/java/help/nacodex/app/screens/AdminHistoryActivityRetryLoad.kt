package help.nacodex.app.screens

/** Load again with the same [more] flag. */
internal class AdminHistoryActivityRetryLoad(
    private val activity: AdminHistoryActivity, private val more: Boolean,
) : () -> Unit {
    override fun invoke() { activity.load(more) }
}
