/*
 * Copies the bundled guide asset into a share file under the same name. A null result gives an
 * empty list.
 */
package help.nacodex.app.bridge

import android.content.Context
import android.net.Uri

/** Attaches the contribution guide from assets. */
internal class DraftWithClaudeSend(private val ctx: Context) : () -> List<Uri> {
    override fun invoke(): List<Uri> = listOfNotNull(
        ClaudeBridge.assetToShareFile(ctx, ClaudeBridge.GUIDE_ASSET, ClaudeBridge.GUIDE_ASSET)
    )
}
