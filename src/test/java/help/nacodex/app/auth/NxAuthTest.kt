package help.nacodex.app.auth

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import help.nacodex.app.core.Base58
import help.nacodex.app.ui.NxActivity
import help.nacodex.app.ui.NxButton
import help.nacodex.stubs.StubServer
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.security.SecureRandom

@RunWith(RobolectricTestRunner::class)
class NxAuthTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun adapterWalletSignsInAndOutAndOneOutsideTheWhitelistIsRefused() = runBlocking {
        val sender = StandInWallet.setUp()
        val ok = NxAuth(ctx).signIn(sender) as NxAuth.Outcome.Success
        assertEquals(ok.session.wallet, SessionStore.current(ctx)?.wallet)
        NxAuth(ctx).signOut()
        assertNull(SessionStore.current(ctx))

        StubServer.reset("whitelist" to "11111111111111111111111111111111")
        assertEquals(NxAuth.Reason.NOT_WHITELISTED, (NxAuth(ctx).signIn(sender) as NxAuth.Outcome.Failed).reason)
    }

    /** Plays Phantom: answers each request the app opens through nacodexhelp://wallet, signing with [signer]. */
    private suspend fun phantom(key: Ed25519PrivateKeyParameters, signer: Ed25519PrivateKeyParameters) {
        val mine = NaClBox.Box.keyPair()
        var dapp = ByteArray(0)
        repeat(2) { step ->
            while (!WalletLink.isWaiting()) delay(10)
            val asked = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.data!!
            if (step == 0) dapp = Base58.decode(asked.getQueryParameter("dapp_encryption_public_key")!!)
            val box = NaClBox.Box(dapp, mine.secretKey)
            val reply = if (step == 0) JSONObject().put("public_key", Base58.encode(key.generatePublicKey().encoded)).put("session", "s1")
            else {
                val req = JSONObject(String(box.open(Base58.decode(asked.getQueryParameter("payload")!!), Base58.decode(asked.getQueryParameter("nonce")!!))!!))
                val msg = Base58.decode(req.getString("message"))
                JSONObject().put("signature", Base58.encode(Ed25519Signer().run { init(true, signer); update(msg, 0, msg.size); generateSignature() }))
            }
            val nonce = ByteArray(24).also { SecureRandom().nextBytes(it) }
            val uri = Uri.parse("nacodexhelp://wallet").buildUpon().appendQueryParameter("phantom_encryption_public_key", Base58.encode(mine.publicKey))
                .appendQueryParameter("nonce", Base58.encode(nonce))
                .appendQueryParameter("data", Base58.encode(box.box(reply.toString().toByteArray(), nonce)!!)).build()
            Robolectric.buildActivity(WalletReturnActivity::class.java, Intent(Intent.ACTION_VIEW, uri)).create()
        }
    }

    @Test
    fun deepLinkWalletsReplyCompletesSignInAndAWrongSignatureIsRejected() = runBlocking {
        val sender = StandInWallet.setUp("app.phantom")
        val key = Ed25519PrivateKeyParameters(SecureRandom())
        val ok = async { NxAuth(ctx).signIn(sender) }
        phantom(key, key)
        assertEquals(Base58.encode(key.generatePublicKey().encoded), (ok.await() as NxAuth.Outcome.Success).session.wallet)

        val wrong = async { NxAuth(ctx).signIn(sender) }
        phantom(key, Ed25519PrivateKeyParameters(SecureRandom()))
        assertEquals(NxAuth.Reason.REJECTED, (wrong.await() as NxAuth.Outcome.Failed).reason)
    }

    class Screen : NxActivity()

    private fun button(v: View): NxButton? = v as? NxButton
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { button(g.getChildAt(it)) } }

    @Test
    fun anExpiredSessionReconnectsFromTheSessionSheet() {
        val sender = StandInWallet.setUp()
        runBlocking { NxAuth(ctx).signIn(sender) }
        Robolectric.buildActivity(Screen::class.java).setup()
        SessionStore.markExpired(ctx, false)
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = ShadowDialog.getLatestDialog()
        button(sheet.window!!.decorView)!!.performClick()
        repeat(500) { if (sheet.isShowing) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
        assertFalse(sheet.isShowing)
        assertNotNull(SessionStore.current(ctx))
    }
}
