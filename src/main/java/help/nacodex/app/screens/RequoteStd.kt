/*
 * Does the opposite of the deep requote: only a selection on "high" is quoted again, at "medium".
 * Any other depth returns null without calling the gateway.
 */
package help.nacodex.app.screens

import help.nacodex.app.catalog.AuditSelection
import help.nacodex.app.data.Quote
import help.nacodex.app.net.ApiResult
import help.nacodex.app.net.ServiceGateway

/** Quote at "medium" depth when the selection is on "high"; null otherwise. */
internal suspend fun requoteStd(
    selection: AuditSelection,
    gateway: ServiceGateway,
    activity: CatalogActivity
): ApiResult<Quote>? {
    if (selection.depthId != "high") return null
    return gateway.quote(selection.withDepth("medium").toQuoteRequest(activity.catalog))
}
