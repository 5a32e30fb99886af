/*
 * Writes the text under a fixed file name on every call. A null result from that write leaves the
 * list empty.
 */
package help.nacodex.app.bridge

import android.content.Context
import android.net.Uri

/** Writes the fix request text to Nacodex_prep_fixes.md and attaches it. */
internal class PrepFixRequestSend(private val ctx: Context, private val text: String) : () -> List<Uri> {
    override fun invoke(): List<Uri> = listOfNotNull(ClaudeBridge.textToShareFile(ctx, text, "Nacodex_prep_fixes.md"))
}
