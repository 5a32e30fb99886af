/*
 * Wraps OrderDetailActivity.load() as a no-argument function, so it can be passed as a callback.
 */
package help.nacodex.app.screens

/**
 * Reloads the order detail.
 */
internal class LoadRetry(
    private val activity: OrderDetailActivity,
) : () -> Unit {
    override fun invoke() {
        activity.load()
    }
}
