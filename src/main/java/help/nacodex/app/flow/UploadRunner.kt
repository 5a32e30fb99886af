package help.nacodex.app.flow

import android.content.Context
import android.net.Uri
import help.nacodex.app.catalog.AuditCatalog
import help.nacodex.app.data.SubmitReceipt
import help.nacodex.app.net.ApiError
import help.nacodex.app.net.ApiResult
import help.nacodex.app.net.ArchiveSource
import help.nacodex.app.net.Gateways
import help.nacodex.app.net.getOrNull
import help.nacodex.app.pay.OrderDraftStore
import help.nacodex.app.prep.PrepScan
import help.nacodex.app.prep.UploadLimits
import java.io.FileNotFoundException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-scoped upload runner. Owns the build → submit → mark-submitted
 * chain so it is not tied to a screen's lifecycle. [state] exposes the live
 * per-draft upload state.
 */
object UploadRunner {

    sealed class Up {
        data class Running(val draftId: String, val sent: Long = 0L, val total: Long = -1L) : Up()
        data class Done(val draftId: String, val auditId: String) : Up()
        data class Failed(val draftId: String, val error: ApiError?) : Up()
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutable = MutableStateFlow<Map<String, Up>>(emptyMap())
    val state: StateFlow<Map<String, Up>> = mutable
    private val jobs = HashMap<String, Job>()

    /** True only while this draft's upload job is actively running; a terminal
     * Done/Failed state does not block a later [start]. */
    fun isRunning(draftId: String): Boolean = jobs[draftId]?.isActive == true

    /**
     * Kicks off the upload. Does nothing while an upload for the same draft
     * is still running.
     *
     * [uri], when given, is used as the archive for this upload attempt
     * instead of the persisted `draft.archive?.uri`; it is not written back
     * to the stored draft. `null` (the default) reads the persisted uri.
     */
    fun start(ctx: Context, draftId: String, uri: Uri? = null) {
        if (isRunning(draftId)) return
        val app = ctx.applicationContext
        put(Up.Running(draftId))
        jobs[draftId] = scope.launch {
            put(upload(app, draftId, uri))
        }
    }

    private fun put(u: Up) {
        val draftId = when (u) {
            is Up.Running -> u.draftId
            is Up.Done -> u.draftId
            is Up.Failed -> u.draftId
        }
        mutable.value = mutable.value + (draftId to u)
    }

    private suspend fun upload(app: Context, draftId: String, archiveUri: Uri?): Up {
        val draft = OrderDraftStore.get(app, draftId)
            ?: return Up.Failed(draftId, ApiError.notConfigured("unknown_draft"))
        val gateway = Gateways.current(app)
        if (draft.demo) {
            return Up.Failed(draftId, ApiError.notConfigured("mode_changed"))
        }
        var source: ArchiveSource? = null
        if (draft.repo == null) {
            // An explicit [archiveUri] wins over the persisted draft.archive.uri.
            val uri = archiveUri
                ?: draft.archive?.uri?.takeIf { it.isNotBlank() }?.let(Uri::parse)
                ?: return Up.Failed(draftId, ApiError.notConfigured("no_archive"))
            val (scannedName, size) = PrepScan.describe(app, uri)
            // For a pending persisted archive, a non-blank name stored on the draft
            // takes precedence over the scanned one.
            val name = if (archiveUri == null && PendingZip.isPending(app, uri)) {
                draft.archive?.name?.takeIf { it.isNotBlank() } ?: scannedName
            } else {
                scannedName
            }
            // Reject archives over the upload limit before sending anything; the
            // unzipped size falls back to 0 when the draft has none.
            val catalog = AuditCatalog.load(app)
            if (UploadLimits.tooLarge(size, draft.archive?.unzippedBytes ?: 0L, UploadLimits.maxBytes(catalog))) {
                return Up.Failed(draftId, ApiError(ApiError.Kind.BAD_REQUEST, 413, "file_too_large"))
            }
            source = object : ArchiveSource {
                override val fileName get() = name
                override val sizeBytes get() = size
                override fun open() = app.contentResolver.openInputStream(uri)
                    ?: throw FileNotFoundException("archive")
            }
        }
        val matrix = gateway.pricingMatrix().getOrNull()
        val submission = OrderSubmissions.build(
            draft, AuditCatalog.load(app),
            matrix?.codexVersion ?: "",
            "1.0.19",
            source,
        )
        val result = if (source != null) {
            // Report progress in roughly 1% steps (every 256 KiB while the total is
            // unknown), always including the first and the final report.
            var lastEmitted = 0L
            gateway.submitOrder(submission) { sent, total ->
                val threshold = if (total > 0) maxOf(total / 100, 1L) else 256L * 1024
                if (sent == 0L
                    || sent - lastEmitted >= threshold
                    || (total > 0 && sent >= total)
                ) {
                    lastEmitted = sent
                    put(Up.Running(draftId, sent = sent, total = total))
                }
            }
        } else {
            gateway.submitOrder(submission)
        }
        return finish(app, draftId, result)
    }

    private fun finish(app: Context, draftId: String, r: ApiResult<SubmitReceipt>): Up = when (r) {
        is ApiResult.Ok -> {
            OrderDraftStore.markSubmitted(app, draftId, r.value.auditId)
            Up.Done(draftId, r.value.auditId)
        }
        is ApiResult.Err -> Up.Failed(draftId, r.error)
    }
}
