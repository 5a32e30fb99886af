package help.nacodex.app.notify

import android.content.Context

/**
 * No-op FCM seam: every call is inert and [isAvailable] is false.
 */
object NoFcm : FcmSeam {
    override val isAvailable: Boolean = false
    override fun register(ctx: Context, onToken: (String) -> Unit) = Unit
    override fun unregister(ctx: Context) = Unit
}
