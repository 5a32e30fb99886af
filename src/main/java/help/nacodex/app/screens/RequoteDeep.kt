/*
 * Asks the gateway for a quote on a copy of the selection set to "high" depth, with the request
 * built from the activity's catalog. When the selection is already on "high", it sends nothing.
 */
package help.nacodex.app.screens

import help.nacodex.app.catalog.AuditSelection
import help.nacodex.app.data.Quote
import help.nacodex.app.net.ApiResult
import help.nacodex.app.net.ServiceGateway

/** Quote at "high" depth; null when the selection is already on "high". */
internal suspend fun requoteDeep(
    selection: AuditSelection,
    gateway: ServiceGateway,
    activity: CatalogActivity
): ApiResult<Quote>? {
    if (selection.depthId == "high") return null
    return gateway.quote(selection.withDepth("high").toQuoteRequest(activity.catalog))
}
