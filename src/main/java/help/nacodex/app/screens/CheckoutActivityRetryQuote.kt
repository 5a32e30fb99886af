/*
 * Retry callback that reruns the checkout quote, passing false to requote.
 */
package help.nacodex.app.screens

internal class CheckoutActivityRetryQuote(private val activity: CheckoutActivity) : () -> Unit {

    override fun invoke() {
        activity.requote(false)
    }
}
