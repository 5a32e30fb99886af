package help.nacodex.app.notify

import android.content.Context
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import java.util.concurrent.CancellationException

/**
 * One check of the notification inbox, run in the background by WorkManager.
 * The logic lives in [NxNotify.runCheck], shared with the foreground ticker.
 */
class NxPollWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        try { NxNotify.runCheck(applicationContext, "worker") } catch (e: CancellationException) {
            throw e               // the work is being cancelled; let it unwind
        } catch (e: Exception) {
            Log.w("NxNotify", "worker run failed: ${e.javaClass.simpleName}")
        }
        // a failed check is logged only; the run still reports success
        return Result.success()
    }
}
