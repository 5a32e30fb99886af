/*
 * Captures an order so that the admin deliver request for its id can run later as a suspend call.
 */
package help.nacodex.app.screens

import help.nacodex.app.data.Order
import help.nacodex.app.net.ApiResult

internal class AdminOrderActivityDeliverCall(
    private val activity: AdminOrderActivity,
    private val o: Order
) : suspend () -> ApiResult<Order> {

    override suspend fun invoke(): ApiResult<Order> =
        activity.gateway.adminDeliver(o.id)
}
