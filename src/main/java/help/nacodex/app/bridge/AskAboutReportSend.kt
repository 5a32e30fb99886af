/*
 * Writes the markdown to a share file on every call. A null result from that write gives an empty
 * list.
 */
package help.nacodex.app.bridge

import android.content.Context
import android.net.Uri

/** Writes the report markdown to a shareable file named [name] and attaches it. */
internal class AskAboutReportSend(private val ctx: Context, private val md: String, private val name: String) : () -> List<Uri> {
    override fun invoke(): List<Uri> = listOfNotNull(ClaudeBridge.textToShareFile(ctx, md, name))
}
