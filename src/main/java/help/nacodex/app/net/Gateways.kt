package help.nacodex.app.net

import android.content.Context

/** App-wide gateway holder, lazily creating a single live gateway. */
object Gateways {
    @Volatile private var live: LiveGateway? = null

    fun current(ctx: Context): ServiceGateway {
        return live ?: synchronized(this) {
            live ?: LiveGateway(ctx.applicationContext).also { live = it }
        }
    }
}
