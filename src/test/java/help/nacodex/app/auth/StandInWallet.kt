package help.nacodex.app.auth

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.activity.ComponentActivity
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import help.nacodex.app.net.Gateways
import help.nacodex.stubs.StubServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test set-up: the stand-ins started and fresh, a wallet app "installed" as [pkg], and a sender to reach it. */
object StandInWallet {
    fun setUp(pkg: String = "wallet.standin", vararg settings: Pair<String, String>): ActivityResultSender {
        StubServer.ensureStarted()
        StubServer.reset(*settings)
        System.clearProperty("nx.wallet.seed")
        freshGateways()
        val ctx = RuntimeEnvironment.getApplication()
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Wallet" } }
        shadowOf(ctx.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("solana-wallet://")), info)
        return ActivityResultSender(Robolectric.buildActivity(ComponentActivity::class.java).setup().get())
    }

    /** Gateways keeps one gateway per process, bound to the first Application; each test has a new Application. */
    fun freshGateways() = Gateways::class.java.getDeclaredField("live").apply { isAccessible = true }.set(Gateways, null)
}
