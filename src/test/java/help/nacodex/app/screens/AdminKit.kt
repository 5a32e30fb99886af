package help.nacodex.app.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import help.nacodex.app.auth.StandInWallet
import help.nacodex.app.auth.NxSession
import help.nacodex.app.auth.SessionStore
import help.nacodex.app.core.Base58
import help.nacodex.app.net.Gateways
import help.nacodex.stubs.StubServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Test kit for the admin screens: a stand-in admin signed in, the customer's side, view lookups. */
internal object AdminKit {
    val ctx: Context get() = RuntimeEnvironment.getApplication()
    lateinit var admin: NxSession
    lateinit var customer: NxSession

    /** Fresh stand-ins; an admin wallet signed in through the service's own auth routes and saved in SessionStore. */
    fun start() {
        StandInWallet.freshGateways()
        val a = Ed25519PrivateKeyParameters(SecureRandom())
        StubServer.reset("admins" to Base58.encode(a.generatePublicKey().encoded))
        admin = signIn(a)
        customer = signIn(Ed25519PrivateKeyParameters(SecureRandom()))
        SessionStore.save(ctx, admin)
    }

    private fun signIn(key: Ed25519PrivateKeyParameters): NxSession {
        val wallet = Base58.encode(key.generatePublicKey().encoded)
        val n = JSONObject(StubServer.call("POST", "/app/auth/nonce", JSONObject().put("wallet", wallet).toString()))
        val msg = n.getString("message").toByteArray()
        val sig = Ed25519Signer().run { init(true, key); update(msg, 0, msg.size); generateSignature() }
        val v = JSONObject(StubServer.call("POST", "/app/auth/verify", JSONObject().put("wallet", wallet)
            .put("sig", Base64.getEncoder().encodeToString(sig)).put("nonce", n.getString("nonce")).toString()))
        return NxSession(wallet, v.getString("token"), v.getString("user_id"), "free", "", System.currentTimeMillis() + 3_600_000, "phantom", false)
    }

    /** The customer orders a free audit of a small zip (shown as paid [amount] USDC when given); returns the order id. */
    fun order(amount: String = ""): String {
        val zip = ByteArrayOutputStream().also { b ->
            ZipOutputStream(b).use { it.putNextEntry(ZipEntry("app/Main.kt")); it.write("val password = \"hunter22\"\n".toByteArray()) }
        }.toByteArray()
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("order", JSONObject().put("areas", JSONArray(listOf("full"))).put("depth", "medium")
                .put("size_bytes", zip.size).put("discount_code", "FREE100").put("customer_note", "please look at auth")
                .put("quote_amount", amount).put("quote_currency", "USDC").toString())
            .addFormDataPart("file", "app.zip", zip.toRequestBody("application/zip".toMediaType())).build()
        val req = Request.Builder().url("https://service.example/app/audit/orders").post(body)
            .header("Authorization", "Bearer ${customer.token}").header("Idempotency-Key", java.util.UUID.randomUUID().toString()).build()
        return OkHttpClient().newCall(req).execute().use { JSONObject(it.body!!.string()).getString("order_id") }
    }

    /** The customer sends a contribution; returns its id. */
    fun contribution(title: String = "Leaked keys in CI logs", body: String = BODY): String = JSONObject(StubServer.call("POST", "/app/contribution/submit",
        JSONObject().put("title", title).put("kind", "incident").put("body", body).toString(), customer.wallet)).getString("id")

    /** An admin route called directly, e.g. to set a contribution up as accepted. */
    fun asAdmin(method: String, path: String, body: JSONObject = JSONObject()) = StubServer.call(method, path, body.toString(), admin.wallet)

    fun <A : Activity> open(cls: Class<A>, id: String? = null): A =
        Robolectric.buildActivity(cls, Intent(ctx, cls).apply { id?.let { putExtra(Nav.EXTRA_ID, it) } }).setup().get()

    /** Runs the main looper until [done] holds (network replies post back to it). */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    fun texts(v: View): List<String> = views(v).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }
    fun root(a: Activity): View = a.window.decorView
    /** The top dialog's (sheet's) views. */
    fun sheet(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /** Waits for a shown view with [label], then clicks it (or the row holding it). */
    fun click(root: () -> View, label: String) {
        until { texts(root()).contains(label) }
        val v = views(root()).first { it.isShown && (it as? TextView)?.text?.toString() == label }
        generateSequence(v) { it.parent as? View }.first { it.isClickable }.performClick()
    }

    fun has(root: View, text: String) = texts(root).any { it.contains(text) }

    const val BODY = "# Incident\n\nA CI job printed the deploy key to a public log. Anyone reading the log could push to " +
        "production. We rotated the key, masked secrets in the runner and added a check that fails the build when a key " +
        "pattern reaches the output. The same mistake appears in many pipelines that echo their environment for debugging.\n\n" +
        "## Fix\n\n```\nrun: env | grep -v KEY\n```\n\nMask every secret and never print the environment in a public job."
}
