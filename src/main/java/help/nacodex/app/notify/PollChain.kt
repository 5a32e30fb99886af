package help.nacodex.app.notify

import android.content.Context
import android.util.Log

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

import help.nacodex.app.data.Order
import help.nacodex.app.data.OrderStatus

import java.util.concurrent.TimeUnit

/**
 * Keep-going poll while the app is BACKGROUNDED, gated by what the user is really
 * waiting on — so we never poll when there's nothing to catch, and never forever.
 *
 * Chains short one-shot WorkManager requests, one every [INTERVAL_MIN]:
 *  - KEEP POLLING while signed in with ≥1 open order or ≥1 admin-queue item.
 *  - STOP the moment nothing is left to find (open orders AND admin queue both 0).
 *  - STOP once [CAP_MS] has passed since the chain was started.
 */
object PollChain {
    private const val TAG = "NxPollChain"
    const val WORK_NAME = "nx_poll_chain"
    private const val PREFS = "nx_poll_chain"
    private const val K_STARTED = "started_at"
    /** Delay before each chained step, in minutes. */
    const val INTERVAL_MIN = 1L
    /** Keep-going ceiling, ~3 h, measured from the chain start. */
    const val CAP_MS = 3 * 60 * 60_000L

    data class Snapshot(val signedIn: Boolean, val openOrders: Int, val adminQueue: Int, val atMs: Long)

    /** An order the server is still working on. */
    fun isOpen(status: OrderStatus) = when (status) {
        OrderStatus.RECEIVED, OrderStatus.QUEUED, OrderStatus.STAGING,
        OrderStatus.PROCESSING, OrderStatus.SYNTHESIS, OrderStatus.FORMATTING -> true
        else -> false
    }

    fun openCount(orders: List<Order>) = orders.count { isOpen(it.status) }

    /** There is something still trackable: an open order or an item awaiting
     *  admin review, for a signed-in user. */
    fun hasWork(s: Snapshot?) =
        s != null && s.signedIn && (s.openOrders > 0 || s.adminQueue > 0)

    /** Keep polling only while there is trackable work AND the chain was started
     *  less than [CAP_MS] ago. */
    fun keepGoing(s: Snapshot?, chainStartedAtMs: Long, nowMs: Long) =
        hasWork(s) && chainStartedAtMs > 0 && nowMs - chainStartedAtMs < CAP_MS

    /** Backgrounded: start the chain only if there's already something to catch,
     *  otherwise cancel it. */
    fun startIfOpen(ctx: Context, s: Snapshot?) {
        if (!hasWork(s)) { cancel(ctx); return }
        val app = ctx.applicationContext
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(K_STARTED, System.currentTimeMillis()).apply()
        enqueue(app)
    }

    /** End of a chain step: chain another one only while work is still trackable
     *  and the ceiling hasn't passed; otherwise clear the start mark. */
    fun next(ctx: Context, s: Snapshot?) {
        val app = ctx.applicationContext
        val started = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(K_STARTED, 0L)
        if (keepGoing(s, started, System.currentTimeMillis())) enqueue(app) else stop(app)
    }

    /** Stop now: cancel the pending step and clear the start mark. */
    fun cancel(ctx: Context) {
        val app = ctx.applicationContext
        try { WorkManager.getInstance(app).cancelUniqueWork(WORK_NAME) }
        catch (e: Exception) { Log.w(TAG, "cancel: ${e.javaClass.simpleName}") }
        stop(app)
    }

    private fun stop(app: Context) {
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(K_STARTED).apply()
    }

    private fun enqueue(app: Context) {
        try {
            val req = OneTimeWorkRequestBuilder<NxChainWorker>()
                .setInitialDelay(INTERVAL_MIN, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // One-shot per step + REPLACE: only a single step is ever pending.
            WorkManager.getInstance(app).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, req)
        } catch (e: Exception) { Log.w(TAG, "chain not scheduled: ${e.javaClass.simpleName}") }
    }
}
