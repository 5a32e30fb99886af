package help.nacodex.app.screens

import android.content.Context
import help.nacodex.app.auth.SessionStore
import help.nacodex.app.data.Contribution
import help.nacodex.app.data.Order
import help.nacodex.app.net.ApiError
import help.nacodex.app.net.ApiResult
import help.nacodex.app.net.Gateways
import help.nacodex.app.notify.NxNotify
import help.nacodex.app.pay.OrderDraftStore

/** Shared loaders so every tab uses the current gateway and shares one load path. */
object Repo {

    data class Loaded<T>(
        val items: List<T>,
        val error: ApiError?,
        val notAvailable: Boolean,
        val fromCache: Boolean = false, // items from the last good snapshot; error = the live failure
    )

    /** Loads the wallet's orders: pending drafts merged with the ones known to the service. */
    suspend fun orders(ctx: Context): Loaded<Order> {
        val gateway = Gateways.current(ctx)
        // No session means no wallet-scoped data.
        val session = SessionStore.current(ctx) ?: return Loaded(emptyList(), ApiError(
            ApiError.Kind.UNAUTHORIZED, 0, "no_session"), false)
        val drafts = OrderDraftStore.pendingOrders(ctx, session.wallet)
        var error: ApiError? = null
        var notAvailable = false
        val live: List<Order> = when (val r = gateway.orders()) {
            is ApiResult.Ok -> r.value
            is ApiResult.Err ->
                if (r.error.isNotAvailable()) {
                    // The list is unavailable: fetch each submitted draft's order on its own,
                    // dropping the ones that fail.
                    notAvailable = true
                    OrderDraftStore.all(ctx, session.wallet)
                        .filter { it.state == OrderDraftStore.State.SUBMITTED }
                        .mapNotNull { it.auditId }
                        .mapNotNull { s -> (gateway.order(s) as? ApiResult.Ok)?.value }
                } else {
                    error = r.error
                    ordersCache?.let { return Loaded(it, r.error, false, fromCache = true) }
                    emptyList()
                }
        }
        val merged = (drafts + live).sortedByDescending { it.submittedAtMs ?: it.updatedAtMs }
        if (error == null) {
            ordersCache = merged
        }
        return Loaded(merged, error, notAvailable)
    }

    /** In-memory snapshots of the last good loads. */
    @Volatile private var ordersCache: List<Order>? = null
    @Volatile private var contribCache: List<Contribution>? = null

    /** Drops the in-memory snapshots. */
    fun clearCache() {
        ordersCache = null
        contribCache = null
    }

    /** Rebuilds the list from the notifier's last fetched orders; null when signed out
     *  or when nothing has been fetched yet. */
    fun ordersFromTick(ctx: Context): Loaded<Order>? {
        val s = SessionStore.current(ctx) ?: return null
        val live = NxNotify.lastOrders ?: return null
        val merged = (OrderDraftStore.pendingOrders(ctx, s.wallet) + live)
            .sortedByDescending { it.submittedAtMs ?: it.updatedAtMs }
        ordersCache = merged
        return Loaded(merged, null, false)
    }

    suspend fun contributions(ctx: Context): Loaded<Contribution> {
        return when (val r = Gateways.current(ctx).myContributions()) {
            is ApiResult.Ok -> { contribCache = r.value; Loaded(r.value, null, false) }
            is ApiResult.Err -> {
                val c = contribCache
                if (r.error.isNotAvailable() || c == null)
                    Loaded(emptyList(), if (r.error.isNotAvailable()) null else r.error,
                        r.error.isNotAvailable())
                else Loaded(c, r.error, false, fromCache = true)
            }
        }
    }
}
