/*
 * Shared steps for the ordering tests. signIn resets StubServer and the audit flow, signs a server
 * challenge with a fixed Ed25519 key to get a session, and registers a wallet app. order then
 * drives prep, scan, catalog and checkout with a generated zip. Tests move between screens by
 * taking the intent a screen started and rebuilding it with open. Every click, confirm and wait
 * idles the main looper, so steps must be called in the order the screens appear.
 */
package help.nacodex.app.screens

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import help.nacodex.app.auth.StandInWallet
import help.nacodex.app.R
import help.nacodex.app.flow.AuditFlow
import help.nacodex.app.auth.NxSession
import help.nacodex.app.auth.SessionStore
import help.nacodex.app.core.Base58
import help.nacodex.app.net.ApiResult
import help.nacodex.app.net.Gateways
import help.nacodex.app.net.LiveGateway
import help.nacodex.stubs.StubServer
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Test steps shared by the ordering tests: the customer is the wallet stand-in's default key. */
object OrderKit {
    val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * The private key seed is the SHA-256 of the text "customer", so the key and the wallet
     * address are the same in every run.
     */
    private val key = Ed25519PrivateKeyParameters(MessageDigest.getInstance("SHA-256").digest("customer".toByteArray()), 0)
    /**
     * Base58 of the public key is the wallet address used to sign in and compared against in
     * tests.
     */
    val wallet: String = Base58.encode(key.generatePublicKey().encoded)
    /**
     * Passed to StubServer.reset as the admins setting, and as the caller for admin calls in other
     * tests.
     */
    const val ADMIN = "11111111111111111111111111111112"

    /** Fresh stand-ins, a signed-in session for [wallet] and a wallet app on the device. */
    fun signIn(vararg settings: Pair<String, String>) = runBlocking {
        // A test's own settings follow admins; for example, ConnectActivityTest passes a whitelist
        // naming another wallet.
        StubServer.reset("admins" to ADMIN, *settings)
        AuditFlow.reset(ctx)
        // the app's gateway is process-wide: drop the one bound to an earlier test's application
        StandInWallet.freshGateways()
        val gw = LiveGateway(ctx)
        // Each step casts to ApiResult.Ok, so any error result makes the test fail at the cast.
        val ch = (gw.authNonce(wallet) as ApiResult.Ok).value
        // The signature must cover exactly the bytes that bytesToSign builds from the challenge
        // and the wallet.
        val msg = ch.bytesToSign(wallet)
        // init(true, key) sets the signer up for signing with the fixed private key.
        val sig = Ed25519Signer().run { init(true, key); update(msg, 0, msg.size); generateSignature() }
        val g = (gw.authVerify(wallet, sig, ch.nonce) as ApiResult.Ok).value
        // The session takes its token, user id, tier, label and expiry from the verify answer; the
        // last two fields are given as "" and false.
        SessionStore.save(ctx, NxSession(wallet, g.token, g.userId, g.tier, g.label, g.expiresAtMs, "", false))
        shadowOf(ctx.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("solana-wallet://")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "wallet.stand.in"; name = "Wallet" } })
    }

    /** A small zip of Kotlin sources. */
    fun zip(name: String = "app.zip"): Uri {
        // The file goes to the cache directory, and a second call with the same name overwrites
        // it.
        val f = File(ctx.cacheDir, name)
        ZipOutputStream(f.outputStream()).use { z ->
            z.putNextEntry(ZipEntry("app/src/Main.kt")); z.write("fun main() = println(\"hi\") // TODO greet\n".toByteArray())
            z.putNextEntry(ZipEntry("app/src/Util.kt")); z.write("object Util { val n = 1; val home = \"http://example.org\" }\n".toByteArray())
            // This 18-character line repeated 200 times adds 3,600 bytes of non-code text to the
            // archive.
            z.putNextEntry(ZipEntry("app/README.md")); z.write("Notes on the app.\n".repeat(200).toByteArray())
        }
        return Uri.fromFile(f)
    }

    /** Prep → scan → catalog → checkout, then pays with the wallet (or the free [code]): the paid screen. */
    fun order(code: String? = null): PaidActivity {
        val prep = open(PrepActivity::class.java)
        click(prep, ctx.getString(R.string.prep_pick_zip))
        // The picker request is taken from the queue and answered with the zip's Uri as a
        // successful result.
        val pick = shadowOf(prep).nextStartedActivityForResult
        shadowOf(prep).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(zip()))
        val scan = next(prep, ScanActivity::class.java)
        click(scan, ctx.getString(R.string.scan_continue))
        confirm() // no prep manifest: send anyway
        val catalog = next(scan, CatalogActivity::class.java)
        click(catalog, ctx.getString(R.string.cat_continue))
        val checkout = next(catalog, CheckoutActivity::class.java)
        // chk_pay_amount is formatted with empty arguments and trimmed to get its fixed words, and
        // the button is matched by prefix because the amount varies.
        if (code == null) click(checkout, ctx.getString(R.string.chk_pay_amount, "", "").trim(), prefix = true) else {
            field(checkout).setText(code)
            click(checkout, ctx.getString(R.string.chk_code_apply))
            click(checkout, ctx.getString(R.string.chk_free_order))
        }
        // Checkout finishing marks the end of payment; the paid screen is the one it started.
        until("the payment", checkout) { checkout.isFinishing }
        return next(checkout, PaidActivity::class.java)
    }

    /**
     * Builds the activity and runs it through setup; with no intent given, it uses a plain intent
     * for the class.
     */
    fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent ?: Intent(ctx, cls)).setup().get()

    /** The next screen [a] started, opened. */
    fun <T : Activity> next(a: Activity, cls: Class<T>): T {
        var i: Intent
        // Intents for other screens are taken off the queue and dropped until one targets cls. If
        // the queue runs empty, fail throws with the current screen's texts.
        do i = shadowOf(a).nextStartedActivity ?: fail("no ${cls.simpleName} started from ${a.javaClass.simpleName}:\n" + texts(a)) as Nothing
        while (i.component?.className != cls.name)
        // The found intent is used to build the new activity, so its extras reach the next screen.
        return open(cls, i)
    }

    /** Runs the main looper (and its clock) until [ok] holds, for up to 20 s. */
    fun until(what: String, on: Activity? = null, ok: () -> Boolean) {
        // Each of the 400 rounds advances the looper clock by 100 ms and sleeps 50 ms of real
        // time, so a timeout takes at least 20 s of real time; the sleep gives work on other
        // threads time to post back.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (ok()) return
            Thread.sleep(50)
        }
        // When an activity is given, the failure message lists that screen's visible texts.
        fail("timed out waiting for $what" + (on?.let { "\n" + texts(it) } ?: ""))
    }

    /**
     * Only shown TextViews count, one per line, so hidden views never match shows or button.
     */
    fun texts(a: Activity): String = views(a.window.decorView).filterIsInstance<TextView>()
        .filter { it.isShown }.joinToString("\n") { it.text }

    /**
     * This is a substring test, so a label inside a longer text also matches.
     */
    fun shows(a: Activity, s: String) = texts(a).contains(s)

    /** Clicks the enabled button reading [label] (or starting with it, when [prefix]). */
    fun click(a: Activity, label: String, prefix: Boolean = false) {
        // Waits for a match to be enabled, clicks it, then idles the looper so the click's posted
        // work runs before the next step.
        until("'$label'", a) { button(a, label, prefix)?.isEnabled == true }
        button(a, label, prefix)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns the first EditText in depth-first view order, so on screens with several fields it
     * is the earliest one in the tree.
     */
    fun field(a: Activity): EditText = views(a.window.decorView).filterIsInstance<EditText>().first()

    /** Answers the dialog on screen with its positive button. */
    fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling lets the dialog's click work run before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Matches a shown, clickable TextView whose text equals label, or starts with it when prefix
     * is set; among several matches, depth-first order picks the first.
     */
    private fun button(a: Activity, label: String, prefix: Boolean) = views(a.window.decorView).firstOrNull {
        it is TextView && it.isShown && it.isClickable && it.text.toString().let { t -> t == label || prefix && t.startsWith(label) }
    }

    /**
     * Lists the view itself first, then each child's subtree in child order.
     */
    fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
}
