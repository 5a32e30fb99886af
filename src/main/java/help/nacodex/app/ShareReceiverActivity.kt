/*
 * Turns a single SEND share into a MainActivity launch. streamOf finds the Uri, and route
 * classifies the share and stamps the route and token extras. A text goes through SharedTexts so
 * that only a key travels in the Intent. MainActivity later checks the same token against
 * SharedUris.routeToken and runs SharedUris.acceptable on the stream again.
 */
package help.nacodex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import help.nacodex.app.flow.SharedTexts
import help.nacodex.app.flow.SharedUris

/**
 * Receives `android.intent.action.SEND` shares and forwards them to [MainActivity] with a
 * route and this process's route token: a stream is forwarded with its read grant, a text
 * is parked in [SharedTexts] and forwarded by id. It keeps no state and always finishes.
 */
class ShareReceiverActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Routing is best-effort: a failure is logged by exception class only, never by
        // message, and the Activity finishes either way.
        try {
            route(intent)
        } catch (e: Exception) {
            Log.w(TAG, "share not routed: ${e.javaClass.simpleName}")
        }
        // Nothing here waits for the launched Activity.
        finish()
    }

    /**
     * A stream whose name or type says zip goes to the audit, any other stream and any
     * non-blank text to the contribute screen. Refused streams, blank texts and texts that
     * cannot be parked route nowhere; an oversized text shows a toast.
     */
    private fun route(incoming: Intent?) {
        // Other actions, such as SEND_MULTIPLE, and a null Intent return without launching
        // anything.
        if (incoming == null || incoming.action != android.content.Intent.ACTION_SEND) return
        // A missing MIME type becomes "", so only the file name can choose the audit.
        val type = incoming.type.orEmpty()
        val stream = streamOf(incoming)
        // NEW_TASK is set because the launch starts MainActivity from another app's share flow.
        val host = Intent(this, MainActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        when {
            // A stream takes precedence: when both a stream and a text are present, the text is
            // ignored.
            stream != null -> {
                if (!SharedUris.acceptable(this, stream)) {
                    Log.w(TAG, "share refused: stream is not a foreign content Uri")
                    return
                }
                host.putExtra(MainActivity.EXTRA_ROUTE_TOKEN, SharedUris.routeToken)
                // For example, a path ending in "Backup.ZIP" lowercases to "backup.zip" and goes
                // to the audit. Any MIME type containing "zip", such as
                // "application/x-zip-compressed", also goes there, whatever the name.
                val name = stream.lastPathSegment.orEmpty().lowercase()
                val route = if ("zip" in type || name.endsWith(".zip")) {
                    MainActivity.ROUTE_AUDIT
                } else {
                    MainActivity.ROUTE_CONTRIBUTE
                }
                host.putExtra(MainActivity.EXTRA_ROUTE, route)
                host.putExtra(MainActivity.EXTRA_SHARED_STREAM, stream)
                // The read grant is forwarded along with the stream.
                host.clipData = android.content.ClipData.newRawUri("shared", stream)
                // Without this flag the ClipData would carry no grant, and MainActivity could not
                // open the stream.
                host.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivity(host)
            }
            else -> {
                // toString drops any styling spans. A missing extra becomes "", which is blank and
                // returns.
                val text = incoming
                    .getCharSequenceExtra(android.content.Intent.EXTRA_TEXT)
                    ?.toString().orEmpty()
                if (text.isBlank()) return
                // The size check runs before put, so an oversized text is never parked. The toast
                // uses applicationContext because this Activity finishes at once.
                if (SharedTexts.tooLarge(text)) {
                    Toast.makeText(
                        applicationContext,
                        R.string.core_share_too_large,
                        Toast.LENGTH_LONG,
                    ).show()
                    return
                }
                // The text is parked and only its id is carried in the Intent.
                val key = SharedTexts.put(this, text) ?: return
                host.putExtra(MainActivity.EXTRA_ROUTE, MainActivity.ROUTE_CONTRIBUTE)
                // The token is added for text too, since MainActivity drops any route that lacks
                // it.
                host.putExtra(MainActivity.EXTRA_ROUTE_TOKEN, SharedUris.routeToken)
                host.putExtra(MainActivity.EXTRA_SHARED_TEXT_ID, key)
                startActivity(host)
            }
        }
    }

    /**
     * The platform's own two sources of a stream URI (`EXTRA_STREAM`, then the first
     * `ClipData` item) — the extra alone is not what every sender sets.
     */
    private fun streamOf(i: Intent): Uri? {
        val direct = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            i.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            i.getParcelableExtra(Intent.EXTRA_STREAM)
        }
        // EXTRA_STREAM wins whenever it is set, and the ClipData is then ignored.
        if (direct != null) return direct
        val clip = i.clipData ?: return null
        // Only the first item is used. An empty clip, or a text-only first item with a null uri,
        // gives null, and the share takes the text path.
        return if (clip.itemCount > 0) clip.getItemAt(0).uri else null
    }

    companion object {
        private const val TAG = "NxShare"
    }
}
