package help.nacodex.app.net

import android.content.Context
import help.nacodex.app.auth.NxSession
import help.nacodex.app.auth.SessionStore
import help.nacodex.app.catalog.AuditCatalog
import help.nacodex.app.catalog.AuditSelection
import help.nacodex.app.core.Base58
import help.nacodex.app.data.ContributionDraft
import help.nacodex.app.data.ContributionKind
import help.nacodex.app.data.ContributionStatus
import help.nacodex.app.data.PayCurrency
import help.nacodex.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.math.BigDecimal
import java.math.BigInteger
import java.security.SecureRandom

@RunWith(RobolectricTestRunner::class)
class LiveGatewayTest {
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var gw: LiveGateway

    @Before fun start() {
        StubServer.ensureStarted()
        StubServer.reset("admins" to "admin")
        gw = LiveGateway(ctx)
    }

    private fun <T> ok(r: ApiResult<T>): T = (r as? ApiResult.Ok)?.value ?: throw AssertionError("$r")
    private fun err(r: ApiResult<*>): ApiError = r.errorOrNull() ?: throw AssertionError("$r")

    @Test fun quoteAndDiscountQuote() = runBlocking<Unit> {
        signIn(ctx, gw)
        val catalog = AuditCatalog.load(ctx)
        val req = AuditSelection().applyPreset(catalog, "mobile_app").withArchive(1_500_000, true).toQuoteRequest(catalog)
        val q = ok(gw.quote(req))
        // three areas (2100 cr) plus one size step (100 cr), at 100 cr per USD
        assertEquals(2200L, q.totalCr)
        assertEquals(BigDecimal("22.00"), q.totalUsd)
        assertEquals(BigDecimal("22.00"), q.lines.first { it.currency == PayCurrency.USDC }.amount)

        val d = ok(gw.discountQuote(req, "WELCOME10"))
        assertEquals(1980L, d.totalCr)
        assertEquals(10, d.discount?.pct)
        assertEquals(q.totalUsd, d.discount?.listUsd)
        assertTrue(!d.isFree && ok(gw.discountQuote(req, "FREE100")).isFree)
        assertEquals("discount_code_invalid", err(gw.discountQuote(req, "NOPE")).code)
    }

    @Test fun signInStoresTheTokenAndA401ExpiresTheSession() = runBlocking<Unit> {
        val heard = ArrayList<NxSession?>()
        val listener: (NxSession?) -> Unit = { heard += it }
        SessionStore.addListener(listener)
        val wallet = signIn(ctx, gw)
        val s = SessionStore.current(ctx)!!
        assertEquals(wallet, s.wallet)
        assertEquals(s.token, SessionStore.token(ctx, false))
        assertTrue(s.userId.isNotBlank() && s.expiresAtMs > System.currentTimeMillis() + 6 * 86_400_000L)
        ok(gw.orders())

        StubServer.reset() // the service forgets the token
        assertEquals(ApiError.Kind.UNAUTHORIZED, err(gw.orders()).kind)
        err(gw.rewards())
        assertNull(SessionStore.current(ctx))
        assertEquals(wallet, SessionStore.lastWallet(ctx, devMode = false))
        assertEquals(listOf(s, null), heard) // the second 401 is not announced again
        // without a session nothing is sent
        assertEquals("no_session", err(gw.orders()).code)
        SessionStore.removeListener(listener)
    }

    @Test fun contributionsAndRewards() = runBlocking<Unit> {
        signIn(ctx, gw)
        val draft = ContributionDraft(ContributionKind.RULE, "Pinned certs", "Pin the API host.", "", "note")
        val id = ok(gw.submitContribution(draft)).id
        assertEquals(listOf(id), ok(gw.myContributions()).map { it.id })
        assertEquals(ContributionStatus.PENDING, ok(gw.contribution(id)).status)
        assertTrue(ok(gw.rewardEvents(null)).isEmpty())

        StubServer.call("POST", "/app/admin/contributions/$id/accept", """{"score":80,"summary":"good"}""", wallet = "admin")
        val c = ok(gw.contribution(id))
        assertEquals(ContributionStatus.APPROVED to 80, c.status to c.score)
        val r = ok(gw.rewards())
        assertEquals(BigInteger.valueOf(80_000_000), r.totalNx)
        assertEquals(r.totalNx, r.byKind["contribution"])
        val events = ok(gw.rewardEvents(null))
        assertEquals(listOf("contribution"), events.map { it.kind })
        assertTrue(ok(gw.rewardEvents(java.time.Instant.ofEpochMilli(events[0].atMs).toString())).isEmpty())
    }

    @Test fun errorMapping() = runBlocking<Unit> {
        val wallet = signIn(ctx, gw)
        // a route the service lacks (bare 404) is not available; a 404 naming the object is not found
        val bare = err(NxApi(tokenProvider = { null }, onUnauthorized = {}).get("/no/such/route"))
        assertTrue(bare.isNotAvailable)
        val coded = err(gw.order("ord_404"))
        assertEquals(ApiError.Kind.NOT_FOUND to NxApi.ORDER_NOT_FOUND, coded.kind to coded.code)
        StubServer.reset("whitelist" to "someone-else")
        assertEquals(ApiError.Kind.NOT_WHITELISTED, err(gw.authNonce(wallet)).kind)
    }

    companion object {
        /** Signs in the way the wallet would: ed25519 over the challenge, and the session saved like NxAuth does. */
        fun signIn(ctx: Context, gw: ServiceGateway): String = runBlocking {
            val key = Ed25519PrivateKeyParameters(SecureRandom())
            val wallet = Base58.encode(key.generatePublicKey().encoded)
            val challenge = (gw.authNonce(wallet) as ApiResult.Ok).value
            val msg = challenge.bytesToSign(wallet)
            assertTrue(String(msg).startsWith("signin.example wants you")) // the full message, not the bare nonce
            val sig = Ed25519Signer().run { init(true, key); update(msg, 0, msg.size); generateSignature() }
            val g = (gw.authVerify(wallet, sig, challenge.nonce) as ApiResult.Ok).value
            SessionStore.save(ctx, NxSession(wallet, g.token, g.userId, g.tier, g.label, g.expiresAtMs, "seedvault", false))
            wallet
        }
    }
}
