package help.nacodex.app.screens

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import help.nacodex.app.auth.StandInWallet
import help.nacodex.app.net.Gateways
import help.nacodex.app.net.LiveGatewayTest
import help.nacodex.app.notify.NxNotify
import help.nacodex.stubs.ServiceStub
import help.nacodex.stubs.StubServer
import help.nacodex.stubs.iso
import help.nacodex.stubs.nowMs
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.lang.ref.WeakReference

/** Test kit for the customer screens: view lookups, waiting for the main looper, a signed-in wallet with orders at the stand-in service. */
internal object ScreenKit {
    fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    fun texts(v: View): List<String> = views(v).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    /** Clicks the view showing [label], or its nearest clickable parent (rows take the click). */
    fun tap(v: View, label: String) {
        views(v).filter { it.isShown && ((it as? TextView)?.text?.toString()?.trim() == label || it.contentDescription?.toString() == label) }
            .firstNotNullOf { m -> generateSequence(m) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() } }
            .performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until [done] holds (background work posts back to it). */
    fun until(root: View? = null, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out; shown: " + root?.let { texts(it) } }
            Thread.sleep(20)
        }
    }

    private val notifyLock get() = NxNotify::class.java.getDeclaredField("mutex").apply { isAccessible = true }.get(NxNotify) as Mutex

    /** Waits for the notifier check a screen starts on resume: a test that ends mid-check leaves its lock held. */
    fun settle() = until { !notifyLock.isLocked }

    /** Drops the app-wide gateway, loader cache and notifier lock a previous test's Application left behind. */
    fun fresh() {
        if (notifyLock.isLocked) notifyLock.unlock()
        StandInWallet.freshGateways()
        Repo.clearCache()
    }

    /** A wallet signed in at the stand-in service, as the connect screen leaves it. */
    fun signIn(ctx: Context): String {
        fresh()
        return LiveGatewayTest.signIn(ctx, Gateways.current(ctx))
    }

    /** Night mode recreates every screen AppCompat tracks, and earlier tests leave theirs alive: keep only [act]'s. */
    fun onlyTracked(act: AppCompatActivity) {
        val all = AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.get(null) as MutableSet<*>
        all.removeAll { (it as WeakReference<*>).get() !== act.delegate }
    }

    /** An order the stand-in service holds for [wallet]. */
    fun holdOrder(wallet: String, id: String, title: String, status: String) {
        val svc = StubServer.service
        svc.orders[id] = ServiceStub.Ord(svc.next(), wallet, JSONObject().put("order_id", id).put("type", title)
            .put("status", status).put("submitted_at", iso(nowMs())).put("wallet", wallet).put("timeline", JSONArray()))
    }
}
