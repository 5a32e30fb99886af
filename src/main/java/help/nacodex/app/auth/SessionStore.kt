package help.nacodex.app.auth

import android.content.Context
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The signed-in session, kept in private preferences per mode (live / dev). [current] is the live session while its
 * token is unexpired and no 401 has marked it expired. Listeners hear every change, from any thread.
 */
object SessionStore {
    private const val FILE = "nx_session"
    private val listeners = CopyOnWriteArraySet<(NxSession?) -> Unit>()

    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    private fun p(devMode: Boolean) = if (devMode) "dev_" else "live_"

    fun addListener(l: (NxSession?) -> Unit) { listeners.add(l) }
    fun removeListener(l: (NxSession?) -> Unit) { listeners.remove(l) }
    private fun notify(s: NxSession?) = listeners.forEach { it(s) }

    fun save(ctx: Context, session: NxSession) {
        val k = p(session.devMode)
        prefs(ctx).edit()
            .putString(k + "wallet", session.wallet).putString(k + "token", session.token)
            .putString(k + "user_id", session.userId).putString(k + "tier", session.tier)
            .putString(k + "label", session.label).putLong(k + "expires_at", session.expiresAtMs)
            .putString(k + "wallet_type", session.walletType).putBoolean(k + "expired", false)
            .putString(k + "last_wallet", session.wallet)
            .apply()
        notify(session)
    }

    /** The live session, or null when there is none, it has expired or a 401 marked it so. */
    fun current(ctx: Context): NxSession? = read(ctx, false)

    private fun read(ctx: Context, devMode: Boolean): NxSession? {
        val sp = prefs(ctx)
        val k = p(devMode)
        val token = sp.getString(k + "token", null)
        if (token.isNullOrBlank() || sp.getBoolean(k + "expired", false)) return null
        val expires = sp.getLong(k + "expires_at", 0L)
        if (System.currentTimeMillis() >= expires) return null
        return NxSession(
            wallet = sp.getString(k + "wallet", "").orEmpty(),
            token = token,
            userId = sp.getString(k + "user_id", "").orEmpty(),
            tier = sp.getString(k + "tier", "").orEmpty(),
            label = sp.getString(k + "label", "").orEmpty(),
            expiresAtMs = expires,
            walletType = sp.getString(k + "wallet_type", "").orEmpty(),
            devMode = devMode,
        )
    }

    fun token(ctx: Context, devMode: Boolean): String? = read(ctx, devMode)?.token

    /** After a 401: the session stops counting but its wallet stays for [lastWallet]. Listeners hear it once. */
    fun markExpired(ctx: Context, devMode: Boolean) {
        val sp = prefs(ctx)
        val k = p(devMode)
        synchronized(this) {
            if (sp.getString(k + "token", null).isNullOrBlank() || sp.getBoolean(k + "expired", false)) return
            sp.edit().putBoolean(k + "expired", true).apply()
        }
        notify(null)
    }

    /** The wallet last signed in with in this mode, "" when none. */
    fun lastWallet(ctx: Context, devMode: Boolean): String =
        prefs(ctx).getString(p(devMode) + "last_wallet", "").orEmpty()

    /** Drops the mode's session and its wallet hint. */
    fun clear(ctx: Context, devMode: Boolean) {
        val sp = prefs(ctx)
        val k = p(devMode)
        val e = sp.edit()
        sp.all.keys.filter { it.startsWith(k) }.forEach { e.remove(it) }
        e.apply()
        notify(null)
    }
}
