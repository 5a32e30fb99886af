package help.nacodex.app.notify

import android.content.Context
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

import java.util.concurrent.CancellationException

/**
 * WorkManager worker that runs the chain check and hands the snapshot to [PollChain.next]. A failed check
 * falls back to the latest snapshot; the work itself always succeeds.
 */
class NxChainWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): ListenableWorker.Result {
        val snap = try {
            NxNotify.runCheck(applicationContext, "chain")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("NxNotify", "chain run failed: ${e.javaClass.simpleName}")
            NxNotify.latest
        }
        PollChain.next(applicationContext, snap)
        return ListenableWorker.Result.success()
    }
}
