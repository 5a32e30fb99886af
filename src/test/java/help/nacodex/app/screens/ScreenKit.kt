package help.nacodex.app.screens

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import help.nacodex.app.auth.NxSession
import help.nacodex.app.auth.SessionStore
import help.nacodex.stubs.StubServer
import help.nacodex.stubs.b58
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.security.SecureRandom
import java.util.Base64

/** Test kit for the customer screens: view lookups, waiting for the main looper, a stand-in sign-in. */
internal object ScreenKit {
    fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    fun texts(v: View): List<String> = views(v).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    /** The shown view whose text (or description) is [label]. */
    fun find(v: View, label: String): View = views(v).first {
        it.isShown && ((it as? TextView)?.text?.toString() == label || it.contentDescription?.toString() == label)
    }

    /** Runs the main looper until [done] holds (background work posts back to it). */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Signs a fresh wallet in at the stand-in service and saves the session, as the connect screen does. */
    fun signIn(ctx: Context): String {
        StubServer.ensureStarted()
        val key = Ed25519PrivateKeyParameters(SecureRandom())
        val wallet = b58(key.generatePublicKey().encoded)
        val n = JSONObject(StubServer.call("POST", "/app/auth/nonce", JSONObject().put("wallet", wallet).toString()))
        val msg = n.getString("message").toByteArray()
        val sig = Ed25519Signer().run { init(true, key); update(msg, 0, msg.size); generateSignature() }
        val v = JSONObject(StubServer.call("POST", "/app/auth/verify", JSONObject().put("wallet", wallet)
            .put("sig", Base64.getEncoder().encodeToString(sig)).put("nonce", n.getString("nonce")).toString()))
        SessionStore.save(ctx, NxSession(wallet, v.getString("token"), v.getString("user_id"), "free", "",
            System.currentTimeMillis() + 3_600_000, "phantom", false))
        return wallet
    }
}
