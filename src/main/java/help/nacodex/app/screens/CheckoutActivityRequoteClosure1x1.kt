package help.nacodex.app.screens

internal class CheckoutActivityRequoteClosure1x1(private val activity: CheckoutActivity) : () -> Unit {

    override fun invoke() {
        activity.requote(false)
    }
}
