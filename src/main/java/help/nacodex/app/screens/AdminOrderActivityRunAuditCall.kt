/*
 * Deferred admin call that asks the gateway to run the captured order with the given account
 * string.
 */
package help.nacodex.app.screens

import help.nacodex.app.data.Order
import help.nacodex.app.net.ApiResult

internal class AdminOrderActivityRunAuditCall(
    private val activity: AdminOrderActivity,
    private val o: Order,
    private val account: String
) : suspend () -> ApiResult<Order> {

    override suspend fun invoke(): ApiResult<Order> =
        activity.gateway.adminRunOrder(o.id, account)
}
