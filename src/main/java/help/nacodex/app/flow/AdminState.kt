package help.nacodex.app.flow

import android.content.Context
import help.nacodex.app.auth.SessionStore
import help.nacodex.app.net.ApiResult
import help.nacodex.app.net.Gateways
import help.nacodex.app.net.ServiceGateway
import help.nacodex.app.notify.NxNotify

/**
 * Whether the signed-in wallet is an admin. [check] asks the gateway and stores the
 * answer on this device; [cached] reads the last stored answer without a network call.
 *
 * Scoped by wallet+mode — a different wallet, or flipping between demo and live,
 * never inherits someone else's cached answer.
 */
object AdminState {

    private const val FILE = "nx_admin"

    private fun key(ctx: Context): String? {
        val s = SessionStore.current(ctx) ?: return null
        val mode = if (s.devMode) "demo" else "live"
        return "$mode|${s.wallet}"
    }

    /** The last [check]'s answer for this wallet+mode, false until one has run. */
    fun cached(ctx: Context): Boolean {
        val k = key(ctx) ?: return false
        return ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(k, false)
    }

    /**
     * One round trip: asks the gateway whether this wallet is an admin and stores the
     * answer. On an error result, the already cached answer is returned instead.
     */
    suspend fun check(ctx: Context, gateway: ServiceGateway = Gateways.current(ctx)): Boolean {
        val k = key(ctx) ?: return false
        return when (val res = gateway.adminMe()) {
            is ApiResult.Ok -> {
                res.value.also { result ->
                    ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
                        .edit().putBoolean(k, result).apply()
                    if (result) NxNotify.ensureAdminChannel(ctx.applicationContext)
                }
            }
            is ApiResult.Err -> cached(ctx)
        }
    }

    /** Drops every cached answer stored on this device. */
    fun clear(ctx: Context) {
        ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
