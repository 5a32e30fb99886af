package help.nacodex.app.notify

import android.content.Context

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * In-process poll while the app is in the foreground.
 *
 *  - foregrounded (>=STARTED) -> tick [NxNotify.runCheck] every [PERIOD_MS] (1 min)
 *  - backgrounded (<STARTED)  -> stop the ticker, [PollChain] takes over if there is work
 */
object NxTicker : DefaultLifecycleObserver {

    /** Tick interval while the app is on screen (1 min). */
    const val PERIOD_MS = 60_000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var job: Job? = null
    private lateinit var app: Context

    fun install(ctx: Context) {
        app = ctx.applicationContext
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    override fun onStart(owner: LifecycleOwner) {              // foreground: own the poll, cancel the chain
        PollChain.cancel(app)
        job?.cancel()
        job = scope.launch {
            while (isActive) { NxNotify.runCheck(app, "tick"); delay(PERIOD_MS) }
        }
    }

    override fun onStop(owner: LifecycleOwner) {               // background: stop ticking, hand off to the chain
        job?.cancel(); job = null
        PollChain.startIfOpen(app, NxNotify.latest)
    }
}
