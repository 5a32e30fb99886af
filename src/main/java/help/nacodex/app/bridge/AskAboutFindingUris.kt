/*
 * Supplies an attachment list that is always empty.
 */
package help.nacodex.app.bridge

import android.net.Uri

/** A finding is sent without attachments. */
internal object AskAboutFindingUris : () -> List<Uri> {
    override fun invoke(): List<Uri> = emptyList()
}
