/*
 * Deferred admin call that sets the captured order's status to the refunded wire value, sending an
 * empty string as the third argument.
 */
package help.nacodex.app.screens

import help.nacodex.app.data.Order
import help.nacodex.app.data.OrderStatus
import help.nacodex.app.net.ApiResult

internal class AdminOrderActivityRefundCall(
    private val activity: AdminOrderActivity,
    private val o: Order
) : suspend () -> ApiResult<Order> {

    override suspend fun invoke(): ApiResult<Order> =
        activity.gateway.adminSetStatus(o.id, OrderStatus.REFUNDED.wire, "")
}
