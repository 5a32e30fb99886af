package help.nacodex.app.notify

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import help.nacodex.app.NxApp
import help.nacodex.app.ShadowNxApp
import help.nacodex.app.auth.NxSession
import help.nacodex.app.auth.StandInWallet
import help.nacodex.app.auth.SessionStore
import help.nacodex.app.core.Base58
import help.nacodex.app.core.NxPrefs
import help.nacodex.app.data.InboxStore
import help.nacodex.app.data.NotificationKind
import help.nacodex.app.net.ApiResult
import help.nacodex.app.net.ArchiveSource
import help.nacodex.app.net.Gateways
import help.nacodex.app.net.OrderSubmission
import help.nacodex.stubs.StubServer
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class NxNotifyTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val gw get() = Gateways.current(ctx)

    @Before fun stubs() {
        StubServer.ensureStarted()
        StubServer.reset("admins" to ADMIN)
        StandInWallet.freshGateways()
    }

    /** The stand-in's sign-in exchange with a fresh ed25519 wallet; the session is stored as the app stores it. */
    private suspend fun signIn(): String {
        val key = Ed25519PrivateKeyParameters(SecureRandom())
        val wallet = Base58.encode(key.generatePublicKey().encoded)
        val ch = (gw.authNonce(wallet) as ApiResult.Ok).value
        val msg = ch.bytesToSign(wallet)
        val sig = Ed25519Signer().run { init(true, key); update(msg, 0, msg.size); generateSignature() }
        val g = (gw.authVerify(wallet, sig, ch.nonce) as ApiResult.Ok).value
        SessionStore.save(ctx, NxSession(wallet, g.token, g.userId, g.tier, g.label, g.expiresAtMs, "", false))
        return wallet
    }

    /** A free (100% code) zip order of the signed-in wallet; its id. */
    private suspend fun order(wallet: String): String {
        val zip = ByteArrayOutputStream().also { b ->
            ZipOutputStream(b).use { it.putNextEntry(ZipEntry("a.kt")); it.write("val a = 1\n".toByteArray()) }
        }.toByteArray()
        val archive = object : ArchiveSource {
            override val fileName = "a.zip"
            override val sizeBytes = zip.size.toLong()
            override fun open() = zip.inputStream()
        }
        val sub = OrderSubmission(wallet, listOf("practice"), "medium", zip.size.toLong(), "s", "L1", null, 0, 0, "",
            "0", "USDC", "0", "", "", false, "1.0.19", "", "k-$wallet", archive, discountCode = "FREE100")
        return (gw.submitOrder(sub) as ApiResult.Ok).value.auditId
    }

    /** What an admin does to the order on the stand-in service. */
    private fun admin(id: String, action: String, body: String = "{}") =
        StubServer.call("POST", "/app/admin/orders/$id/$action", body, wallet = ADMIN)

    private fun shade(): List<Notification> =
        shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications

    private fun check() = runBlocking { NxNotify.runCheck(ctx, "test") }

    @Test fun aFirstCheckSeedsThenAStatusChangeGivesOneItemAndOneNotificationOpeningTheOrder() = runBlocking {
        val id = order(signIn())
        check()
        assertTrue(InboxStore.all(ctx).isEmpty())
        assertTrue(shade().isEmpty())

        admin(id, "status", """{"status":"refunded"}""")
        check()
        check() // nothing new
        val item = InboxStore.all(ctx).single()
        assertEquals(NotificationKind.AUDIT_REFUNDED, item.kind)
        val open = shadowOf(shade().single().contentIntent).savedIntent
        assertEquals(DeepLinks.order(id), open.data)
        assertEquals(item.id, open.getStringExtra("help.nacodex.app.INBOX_ITEM"))
    }

    @Test fun aToggleThatIsOffOrATargetOnScreenPostsNothing() = runBlocking {
        val id = order(signIn())
        check()
        NxPrefs.setNotifyAudit(ctx, false)
        admin(id, "run") // received -> processing
        check()
        NxPrefs.setNotifyAudit(ctx, true)
        NxNotify.onScreenTarget = id
        admin(id, "deliver") // processing -> delivered, while the order is on screen
        check()
        NxNotify.onScreenTarget = ""
        assertEquals(listOf(NotificationKind.AUDIT_DELIVERED, NotificationKind.AUDIT_STATUS), InboxStore.all(ctx).map { it.kind })
        assertTrue(InboxStore.all(ctx).first().read)
        assertTrue(shade().isEmpty())
    }

    @Test @Config(application = NxApp::class) fun theAppStartCreatesTheChannelsButNotTheAdminOne() {
        val channels = ctx.getSystemService(NotificationManager::class.java)!!.notificationChannels.map { it.id }
        assertEquals(listOf(NxNotify.CH_ACCOUNT, NxNotify.CH_AUDIT, NxNotify.CH_CONTRIB), channels.sorted())
    }

    /** WorkManager's test driver (work-testing) is not on the class path: the worker is made as WorkManager
     *  makes it (the default factory, by class name) and started, in the WorkManager the app start set up. */
    @Test @Config(shadows = [ShadowNxApp::class]) fun thePollWorkerRunsTheCheckUnderWorkManager() {
        runBlocking { order(signIn()) }
        val work = OneTimeWorkRequest.from(NxPollWorker::class.java)
        val wm = WorkManager.getInstance(ctx)
        wm.enqueue(work).result.get()
        val end = System.nanoTime() + 30_000_000_000
        while (wm.getWorkInfoById(work.id).get()?.state?.isFinished != true && System.nanoTime() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        assertEquals(WorkInfo.State.SUCCEEDED, wm.getWorkInfoById(work.id).get()!!.state)
        assertEquals(PollChain.Snapshot(true, 1, 0, NxNotify.latest!!.atMs), NxNotify.latest)
    }

    private companion object {
        const val ADMIN = "AdminWallet1111111111111111111111111111111"
    }
}
