/*
 * Prepares a picked archive for the scan screen and scans it. Unless the uri is already a pending
 * copy, it copies it under a new flow id, capped by a byte limit derived from the audit catalog,
 * and records the copy in AuditFlow. It then runs PrepScan on the resulting uri, turns loading
 * off, stores the report in AuditFlow and renders it. A TooLarge copy ends the run early, so no
 * report is stored or rendered.
 */
package help.nacodex.app.screens

import android.net.Uri
import android.view.View
import help.nacodex.app.R
import help.nacodex.app.catalog.AuditCatalog
import help.nacodex.app.flow.AuditFlow
import help.nacodex.app.flow.PendingZip
import help.nacodex.app.prep.PrepScan
import help.nacodex.app.prep.UploadLimits
import help.nacodex.app.ui.CardKind
import help.nacodex.app.ui.Nx
import help.nacodex.app.ui.NxStates
import help.nacodex.app.ui.TextLevel
import help.nacodex.app.ui.addFull
import kotlinx.coroutines.CoroutineScope

/** Copy into the private sandbox with the size gate (the picked uri itself is the
 *  fallback when the copy fails), then run the local prep scan and publish it. Too-large → a
 *  blocked banner and the continue button hidden. */
internal class ScanActivityCopyAndScan(
    private val uri: Uri,
    private val activity: ScanActivity,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // An already-pending uri is scanned as is, skipping both the copy and the size gate.
        val zipUri = if (PendingZip.isPending(activity, uri)) uri else {
            val maxBytes = UploadLimits.maxBytes(AuditCatalog.load(activity))
            when (val r = PendingZip.copy(activity, uri, PendingZip.newFlowId(), maxBytes)) {
                is PendingZip.Copy.Ok -> { AuditFlow.setZip(activity, r.uri, AuditFlow.zipName, r.bytes); r.uri }
                PendingZip.Copy.TooLarge -> {
                    activity.loading(false); activity.body.removeAllViews()
                    if (AuditFlow.zipName.isNotBlank())
                        activity.body.addFull(Nx.text(activity, TextLevel.META, AuditFlow.zipName,
                            R.color.nx_dim, true))
                    activity.body.addFull(NxStates.banner(activity, CardKind.BLOCKED,
                        activity.getString(R.string.core_upload_too_large, UploadLimits.MAX_LABEL)), R.dimen.nx_space_4)
                    activity.cont.visibility = View.GONE
                    return
                }
                // A failed copy falls back to scanning the picked uri directly, and nothing is
                // recorded in AuditFlow for it.
                PendingZip.Copy.Failed -> uri
            }
        }
        val report = PrepScan.scan(activity, zipUri, AuditFlow.level)
        activity.loading(false)
        AuditFlow.setScan(activity, report)
        activity.render(report)
    }
}
