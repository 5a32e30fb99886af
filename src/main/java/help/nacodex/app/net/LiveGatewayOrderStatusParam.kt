/*
 * Passes each order status string through NxApi.seg as a function.
 */
package help.nacodex.app.net

internal object LiveGatewayOrderStatusParam : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence = NxApi.seg(it)
}
