/*
 * Sends the selection, unchanged, through the gateway, with the request built from the activity's
 * catalog, and returns the gateway's result as it is.
 */
package help.nacodex.app.screens

import help.nacodex.app.catalog.AuditSelection
import help.nacodex.app.data.Quote
import help.nacodex.app.net.ApiResult
import help.nacodex.app.net.ServiceGateway

/** Quote for the selection as it is. */
internal suspend fun requoteMain(selection: AuditSelection, gateway: ServiceGateway, activity: CatalogActivity): ApiResult<Quote> {
    return gateway.quote(selection.toQuoteRequest(activity.catalog))
}
