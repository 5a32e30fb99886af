package help.nacodex.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.WorkManager
import help.nacodex.app.auth.NxAuth
import help.nacodex.app.auth.StandInWallet
import help.nacodex.app.core.NxPrefs
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: Robolectric hosts the app as a launcher tap would start it (NxApp after the manifest's
 * startup provider, see [ShadowNxApp], then MainActivity), with the stand-ins serving. With -Dnx.start.signedIn=true
 * it first finishes the tour and signs in through the app's own NxAuth with the stand-in wallet. It saves a picture of
 * the screen it reaches under target/ and prints that screen's visible text and the state of the background check's
 * work "nx_poll". Not a test: surefire runs it only when named (-Dtest=Launcher).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowNxApp::class])
class Launcher {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        val sender = StandInWallet.setUp()
        if (System.getProperty("nx.start.signedIn").toBoolean()) {
            NxPrefs.setOnboarded(app)
            runBlocking { NxAuth(app).signIn(sender) }
        }
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        var screen: Activity? = null
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: break
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(next.component!!.className) as Class<Activity>
            screen = Robolectric.buildActivity(cls, next).setup().get()
        }
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
        val root = screen!!.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/start-screen.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${screen.javaClass.simpleName} (picture: ${out.absolutePath})")
        fun texts(v: View): List<String> = when {
            v.visibility != View.VISIBLE -> emptyList()
            v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
            v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        texts(root).forEach { println("  $it") }
        println("Work nx_poll: ${WorkManager.getInstance(app).getWorkInfosForUniqueWork("nx_poll").get().map { it.state }}")
    }
}
