package help.nacodex.app.notify

import android.content.Context

/**
 * The seam between the app and Firebase Cloud Messaging. [NoFcm] is the no-op implementation.
 */
interface FcmSeam {
    /** True only once a real FCM backend is wired in. Always false for [NoFcm]. */
    val isAvailable: Boolean

    /** Obtain the current FCM registration token. No-op when unavailable. */
    fun register(ctx: Context, onToken: (String) -> Unit)

    /** Revoke the token + clear local state. No-op when unavailable. */
    fun unregister(ctx: Context)
}
