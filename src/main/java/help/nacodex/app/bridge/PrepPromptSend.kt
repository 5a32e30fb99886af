/*
 * Copies two bundled assets into share files. listOfNotNull drops any that come back null, so the
 * list holds zero to two attachments.
 */
package help.nacodex.app.bridge

import android.content.Context
import android.net.Uri

/** Attaches AUDIT_PREP_GUIDE.md and secret_patterns.json from assets. */
internal class PrepPromptSend(private val ctx: Context) : () -> List<Uri> {
    override fun invoke(): List<Uri> = listOfNotNull(
        ClaudeBridge.assetToShareFile(ctx, ClaudeBridge.PREP_GUIDE_ASSET, ClaudeBridge.PREP_GUIDE_ASSET),
        ClaudeBridge.assetToShareFile(ctx, ClaudeBridge.PATTERNS_ASSET, ClaudeBridge.PATTERNS_ASSET),
    )
}
