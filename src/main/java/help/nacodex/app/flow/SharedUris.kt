/*
 * Accepts only content Uris from other apps. Any authority equal to this package name, or starting
 * with it plus a dot, is rejected.
 */
package help.nacodex.app.flow

import android.content.Context
import android.net.Uri
import java.util.UUID

// Only content:// Uris from other apps' providers are accepted
object SharedUris {

    // A random token for the lifetime of the process
    val routeToken: String = UUID.randomUUID().toString()

    fun acceptable(ctx: Context, uri: Uri?): Boolean {
        if (uri == null || !"content".equals(uri.scheme, true)) return false
        val auth = uri.authority ?: return false
        if (auth.isBlank()) return false
        val me = ctx.packageName
        if (auth == "$me.files") return false
        if (auth == me) return false
        if (auth.startsWith("$me.")) return false
        return true
    }
}
