/*
 * Starts the app process. It calls NxTheme.apply, NxNotify.start and NxTicker.install in that
 * order on the main thread, then sweeps pending order drafts on a background thread.
 */
package help.nacodex.app

import android.app.Application
import help.nacodex.app.core.NxTheme
import help.nacodex.app.flow.AuditFlow
import help.nacodex.app.notify.NxNotify
import help.nacodex.app.notify.NxTicker
import help.nacodex.app.pay.OrderDraftStore

class NxApp : Application() {
    override fun onCreate() {
        super.onCreate()
        NxTheme.apply(this)
        NxNotify.start(this)
        NxTicker.install(this)
        // Sweep pending drafts left from an earlier run off the main thread, keeping the
        // saved audit zip; failures are ignored.
        Thread {
            try {
                OrderDraftStore.sweepPending(this, AuditFlow.savedZipUri(this))
            } catch (e: Exception) {
            }
        }.start()
    }
}
