// Stands in for the app's service https://service.example/app (net/NxApi.kt, net/LiveGateway.kt): health,
// pricing matrix and quotes (from pricing.txt), discount codes, payment config and verify (against the
// Solana stand-in), wallet sign-in (nonce + ed25519 + HS256 JWT), orders, contributions, rewards and index
// stats. The GitHub, repository and admin routes are in ServiceAdmin.kt. State is in memory, per user.
package help.nacodex.stubs

import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.zip.ZipInputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class ServiceStub(internal val s: StubSettings, internal val sol: SolanaStub) {
    internal class User(val id: String, val wallet: String, val createdMs: Long) {
        var seenMs = createdMs
        var client = ""
        var creditsCr = 0L
        var discountFails = 0
        val signins = ArrayList<JSONObject>()
    }

    internal class Payment(val wallet: String, val cr: Long, val usd: BigDecimal) { var consumed = false }

    /** An order: [o] is its wire form (the keys NxJson.order reads). */
    internal class Ord(val seq: Int, val wallet: String, val o: JSONObject) {
        var zip: File? = null
        var repoDir: File? = null
        var report: String? = null
        fun event(status: String, note: String = ""): Ord {
            val at = iso(nowMs())
            o.put("status", status).put("updated_at", at)
            o.getJSONArray("timeline").put(JSONObject().put("status", status).put("at", at).put("note", note))
            return this
        }
    }

    /** A contribution: [o] is its wire form (NxJson.contribution / adminContribution). */
    internal class Con(val seq: Int, val wallet: String, val o: JSONObject, val body: String, val note: String) {
        var proposal: JSONObject? = null
    }

    internal val users = LinkedHashMap<String, User>()
    private val nonces = HashMap<String, Triple<String, String, Long>>()
    private val reserved = HashMap<String, MutableSet<String>>()
    internal val payments = HashMap<String, Payment>()
    internal val orders = LinkedHashMap<String, Ord>()
    private val idempotent = HashMap<String, String>()
    internal val contributions = LinkedHashMap<String, Con>()
    internal val rewards = ArrayList<JSONObject>()
    private var seq = 0
    internal fun next() = ++seq
    private val extra = ServiceAdmin(this)
    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val price: Map<String, String> by lazy {
        File(s.str("pricing", "stubs/service/pricing.txt")).readLines().map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
    }

    @Synchronized
    fun handle(r: Req): Resp = try {
        customer(r) ?: extra.route(r) ?: Resp(404, "text/plain", ByteArray(0))
    } catch (f: Fail) {
        f.resp
    } catch (e: org.json.JSONException) {
        err(400, "bad_request", "malformed JSON")
    }

    private fun customer(r: Req): Resp? {
        r.at("GET /app/health")?.let { return json(JSONObject().put("status", "ok")) }
        r.at("GET /app/audit/pricing-matrix")?.let { return json(matrix()) }
        r.at("POST /app/audit/quote")?.let { return json(quote(selection(r), null)) }
        r.at("POST /app/audit/discount")?.let { return discount(r, user(r)) }
        r.at("GET /app/payments/config")?.let {
            return json(JSONObject().put("cluster", "mainnet-beta").put("receiver", s.receiver).put("usdc_mint", s.usdcMint)
                .put("usdc_decimals", 6).put("skr_mint", s.skrMint).put("skr_decimals", 6))
        }
        r.at("POST /app/payments/verify")?.let { return verify(r, user(r)) }
        r.at("POST /app/auth/nonce")?.let { return nonce(r) }
        r.at("POST /app/auth/verify")?.let { return signIn(r) }
        r.at("GET /app/audit/orders")?.let { return json(JSONObject().put("orders", arr(mine(user(r)).map { it.o }))) }
        r.at("POST /app/audit/orders")?.let { return submit(r, user(r)) }
        r.at("GET /app/audit/orders/*")?.let { return json(JSONObject().put("order", own(user(r), it[0]).o)) }
        r.at("GET /app/audit/orders/*/report")?.let {
            val o = own(user(r), it[0])
            val md = o.report?.takeIf { o.o.optString("status") == "delivered" } ?: fail(409, "report_not_ready")
            return Resp(200, "text/markdown; charset=utf-8", md.toByteArray())
        }
        r.at("POST /app/contribution/submit")?.let { return contribute(r, user(r)) }
        r.at("GET /app/contribution/me")?.let {
            val w = user(r).wallet
            return json(JSONObject().put("contributions", arr(contributions.values.filter { it.wallet == w }.map { it.o })))
        }
        r.at("GET /app/contribution/*")?.let {
            val c = contributions[it[0]]?.takeIf { c -> c.wallet == user(r).wallet } ?: fail(404, "contribution_not_found")
            return json(JSONObject().put("contribution", c.o))
        }
        r.at("GET /app/me")?.let { return json(JSONObject().put("rewards", rewardSummary(user(r).wallet))) }
        r.at("GET /app/me/rewards")?.let {
            val since = r.query["since"]?.let(::isoMs) ?: 0L
            val mine = rewards.filter { it.optString("wallet") == user(r).wallet && (isoMs(it.optString("at")) ?: 0) > since }
            return json(JSONObject().put("events", arr(mine)))
        }
        r.at("GET /app/indexes/me")?.let {
            val done = contributions.values.filter { it.wallet == user(r).wallet && it.o.optString("status") == "approved" }
            val kinds = done.map { it.o.optString("kind") }
            return json(JSONObject().put("indexes_created", kinds.count { it == "rule" || it == "guide" })
                .put("indexes_updated", kinds.count { it == "incident" || it == "improvement" }).put("families_touched", kinds.toSet().size))
        }
        return null
    }

    // ── sign-in ──

    private fun nonce(r: Req): Resp {
        val w = r.json.optString("wallet")
        if ((try { unb58(w).size } catch (e: Exception) { 0 }) != 32) fail(400, "invalid_wallet")
        if (s.whitelist.isNotEmpty() && w !in s.whitelist) fail(403, "not_whitelisted")
        val n = hex(ByteArray(16).also { SecureRandom().nextBytes(it) })
        val now = nowMs()
        val msg = "signin.example wants you to sign in with your Solana account:\n$w\n\nSign in to Nacodex.\n\n" +
            "URI: https://signin.example\nVersion: 1\nChain ID: mainnet\nNonce: $n\nIssued At: ${iso(now)}"
        nonces[n] = Triple(w, msg, now + s.long("nonce_ttl_s", 300) * 1000)
        return json(JSONObject().put("nonce", n).put("message", msg).put("expires_at", iso(now + s.long("nonce_ttl_s", 300) * 1000)))
    }

    private fun signIn(r: Req): Resp {
        val b = r.json
        val w = b.optString("wallet")
        if (s.whitelist.isNotEmpty() && w !in s.whitelist) fail(403, "not_whitelisted")
        val n = nonces.remove(b.optString("nonce"))
        val known = users[w]
        fun refuse(code: String): Nothing {
            known?.signins?.add(JSONObject().put("at", iso(nowMs())).put("outcome", code).put("form", "").put("client", r.headers["user-agent"].orEmpty()))
            fail(401, code)
        }
        if (n == null || n.first != w || n.third < nowMs()) refuse("invalid_nonce")
        val sig = try { Base64.getDecoder().decode(b.optString("sig")) } catch (e: IllegalArgumentException) { ByteArray(0) }
        val pub = unb58(w)
        val form = when {
            ed25519Ok(pub, n.second.toByteArray(), sig) -> "message"
            ed25519Ok(pub, b.optString("nonce").toByteArray(), sig) -> "nonce"
            else -> refuse("invalid_signature")
        }
        val u = users.getOrPut(w) { User("u_${next()}", w, nowMs()) }
        u.client = r.headers["user-agent"].orEmpty()
        u.seenMs = nowMs()
        u.signins += JSONObject().put("at", iso(nowMs())).put("outcome", "ok").put("form", form).put("client", u.client)
        return json(JSONObject().put("token", jwt(u)).put("user_id", u.id).put("tier", "free").put("label", w.take(4) + "…" + w.takeLast(4)))
    }

    private fun hs256(data: String): ByteArray = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(secret, "HmacSHA256")); doFinal(data.toByteArray()) }

    private fun jwt(u: User): String {
        val now = nowMs() / 1000
        val enc = Base64.getUrlEncoder().withoutPadding()
        val head = enc.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val body = enc.encodeToString(JSONObject().put("sub", u.id).put("wallet", u.wallet).put("tier", "free").put("iat", now)
            .put("exp", now + s.long("jwt_ttl_s", 7 * 24 * 3600)).toString().toByteArray())
        return "$head.$body." + enc.encodeToString(hs256("$head.$body"))
    }

    /** The signed-in user: the Bearer JWT checked (or the wallet a test call names). */
    internal fun user(r: Req): User {
        r.asWallet?.let { w -> return users.getOrPut(w) { User("u_${next()}", w, nowMs()) } }
        val parts = r.headers["authorization"].orEmpty().removePrefix("Bearer ").trim().split('.')
        val claims = try {
            require(parts.size == 3 && MessageDigest.isEqual(hs256("${parts[0]}.${parts[1]}"), Base64.getUrlDecoder().decode(parts[2])))
            JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
        } catch (e: Exception) { fail(401, "invalid_token") }
        if (claims.optLong("exp") * 1000 < nowMs()) fail(401, "token_expired")
        val u = users[claims.optString("wallet")] ?: fail(401, "invalid_token")
        u.seenMs = nowMs()
        r.headers["user-agent"]?.let { u.client = it }
        return u
    }

    internal fun admin(r: Req): User = user(r).also { if (it.wallet !in s.admins) fail(403, "not_admin") }

    // ── pricing ──

    private fun num(key: String): Long = price[key]?.toLong() ?: 0L
    private fun labelled(key: String) = arr(price[key].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        .map { JSONObject().put("key", it.substringBefore(':')).put("label", it.substringAfter(':', it)) })
    private fun currencies() = price.keys.filter { it.startsWith("currency.") }.map { k ->
        val (rate, dec) = price.getValue(k).split(',').map { it.trim() }
        Triple(k.removePrefix("currency."), BigDecimal(rate), dec.toInt())
    }
    internal fun mintOf(c: String): String? = when (c) { "USDC" -> s.usdcMint; "SKR" -> s.skrMint; else -> null }
    private fun usdOf(cr: Long) = BigDecimal(cr).divide(BigDecimal(num("credits_per_usd")), 2, RoundingMode.HALF_UP)

    private fun matrix() = JSONObject().put("categories", labelled("categories")).put("depths", labelled("depths"))
        .put("domains", labelled("domains")).put("products", labelled("products"))
        .put("currencies", arr(currencies().map { (c, rate, dec) ->
            JSONObject().put("currency", c).put("label", c).put("usd_rate", rate.toPlainString()).put("display_decimals", dec).put("mint", mintOf(c) ?: JSONObject.NULL)
        }))
        .put("rates_as_of", price["rates_as_of"]).put("credits_per_usd", num("credits_per_usd"))
        .put("min_billable_cr", num("min_billable_cr")).put("codex_version", price["codex_version"])

    /** Size tiers (id to max KB), smallest first. */
    internal fun tiers() = price["tiers"].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        .map { it.substringBefore(':') to it.substringAfter(':').trim().toLong() }.sortedBy { it.second }

    private fun selection(r: Req): JSONObject = r.json.optJSONObject("selection") ?: fail(400, "invalid_selection")

    /** List credits of a selection: its areas, times the depth, plus the size steps beyond the included size. */
    internal fun listCr(sel: JSONObject): Long {
        val areas = strings(sel.optJSONArray("areas"))
        val depth = price["depth." + sel.optString("depth")]?.let(::BigDecimal) ?: fail(400, "invalid_selection", "depth")
        if (areas.isEmpty()) fail(400, "invalid_selection", "areas")
        val base = areas.sumOf { (price["area.$it"] ?: price.getValue("area.*")).toLong() }
        val over = (sel.optLong("size_kb") - num("size.free_kb")).coerceAtLeast(0)
        val steps = (over + num("size.step_kb") - 1) / num("size.step_kb")
        val cr = (BigDecimal(base + steps * num("size.cr_per_step")) * depth).setScale(0, RoundingMode.CEILING).toLong()
        return maxOf(cr, num("min_billable_cr"))
    }

    internal fun quote(sel: JSONObject, code: String?): JSONObject {
        val list = listCr(sel)
        val pct = code?.let { s.discounts[it]?.first } ?: 0
        val cr = list * (100 - pct) / 100
        val usd = usdOf(cr)
        val key = listOf("product", "depth", "size_kb", "effort").joinToString("|") { sel.optString(it) } + "|" +
            listOf("areas", "domains", "categories").joinToString("|") { strings(sel.optJSONArray(it)).sorted().joinToString(",") }
        val o = JSONObject().put("total_cr", cr).put("total_usd", usd.toPlainString()).put("rates_as_of", price["rates_as_of"])
            .put("intake_form_hash", hex(sha256(key.toByteArray())))
            .put("lines", arr(currencies().map { (c, rate, dec) ->
                JSONObject().put("currency", c).put("label", c).put("amount", usd.divide(rate, dec, RoundingMode.CEILING).toPlainString())
                    .put("display_decimals", dec).put("usd_rate", rate.toPlainString()).put("mint", mintOf(c) ?: JSONObject.NULL)
            }))
        if (code != null) o.put("discount", JSONObject().put("code", code).put("pct", pct).put("list_usd", usdOf(list).toPlainString()))
        return o
    }

    private fun norm(code: String) = code.uppercase().replace(" ", "").replace("-", "")

    private fun discount(r: Req, u: User): Resp {
        val code = norm(r.json.optString("discount_code"))
        if (u.discountFails >= s.long("discount_attempts", 5)) fail(429, "discount_attempts")
        val d = s.discounts[code] ?: run { u.discountFails++; fail(400, "discount_code_invalid") }
        val holders = reserved.getOrPut(code) { mutableSetOf() }
        if (d.second != null && u.wallet !in holders && holders.size >= d.second!!) fail(409, "discount_reserved_limit")
        holders += u.wallet
        return json(quote(selection(r), code))
    }

    // ── payment ──

    private fun verify(r: Req, u: User): Resp {
        val b = r.json
        val sig = b.optString("txSignature")
        fun credited(added: Long) = JSONObject().put("status", "credited").put("credited", true).put("tx_signature", sig)
            .put("credits_added", added).put("balance_cr", u.creditsCr)
        payments[sig]?.let {
            if (it.wallet != u.wallet) fail(409, "payment_wallet_mismatch", "signature credited to another account")
            return json(credited(0).put("already_credited", true))
        }
        val t = sol.tx(sig)?.takeIf { sol.finalized(it) }
            ?: return json(JSONObject().put("status", "not_finalized").put("credited", false).put("tx_signature", sig), 202)
        val cur = b.optString("currency").uppercase()
        val code = b.optString("discount_code").takeIf { it.isNotBlank() }?.let(::norm)
        if (code != null && s.discounts[code] == null) fail(400, "discount_code_invalid")
        val q = quote(selection(r), code)
        val lines = q.getJSONArray("lines")
        val line = (0 until lines.length()).map { lines.getJSONObject(it) }.firstOrNull { it.optString("currency") == cur }
            ?: fail(400, "unsupported_currency")
        if (t.payer != u.wallet) fail(400, "payer_mismatch")
        if (t.to != s.receiver || t.mint != mintOf(cur)) fail(400, "payment_wallet_mismatch", "not paid to the receiver in $cur")
        val need = BigDecimal(line.getString("amount")).movePointRight(if (cur == "SOL") 9 else 6).setScale(0, RoundingMode.CEILING).toBigInteger()
        if (t.amount < need) fail(400, "insufficient_payment")
        val cr = q.getLong("total_cr")
        payments[sig] = Payment(u.wallet, cr, BigDecimal(q.getString("total_usd")))
        u.creditsCr += cr
        return json(credited(cr).put("already_credited", false))
    }

    // ── orders ──

    internal fun mine(u: User) = orders.values.filter { it.wallet == u.wallet }.sortedByDescending { it.seq }
    private fun own(u: User, id: String) = orders[id]?.takeIf { it.wallet == u.wallet } ?: fail(404, "order_not_found")

    private fun submit(r: Req, u: User): Resp {
        val key = u.wallet + "|" + r.headers["idempotency-key"].orEmpty()
        idempotent[key]?.let { return receipt(orders.getValue(it)) }
        val ct = r.headers["content-type"].orEmpty()
        val parts = if (ct.startsWith("multipart/")) multipart(r.body, ct) else mapOf("order" to r.body)
        val o = JSONObject(String(parts["order"] ?: fail(400, "invalid_order"), Charsets.UTF_8))
        val src = o.optJSONObject("source")
        val zip = parts["file"]
        if (src == null && zip == null) fail(400, "invalid_source", "no archive")
        val sig = o.optString("payment_signature")
        val paid = if (sig.isBlank()) {
            if (s.discounts[norm(o.optString("discount_code"))]?.first != 100) fail(402, "missing_payment")
            null
        } else {
            val p = payments[sig] ?: fail(402, "payment_not_verified")
            if (p.wallet != u.wallet) fail(400, "payment_wallet_mismatch")
            if (p.consumed) fail(409, "payment_not_verified", "payment already used")
            if (p.usd < (o.optString("quote_usd").toBigDecimalOrNull() ?: BigDecimal.ZERO)) fail(402, "payment_below_quote")
            p
        }
        val repo = src?.let { extra.repoOrder(u, it) }
        val files = zip?.let { z ->
            try { ZipInputStream(ByteArrayInputStream(z)).use { zs -> generateSequence { zs.nextEntry }.count { !it.isDirectory } } }
            catch (e: Exception) { fail(400, "invalid_source", "not a zip") }
        } ?: repo!!.second
        val seq = next()
        val id = "ord_$seq"
        val size = o.optLong("size_bytes")
        val w = JSONObject().put("order_id", id).put("type", "Audit").put("scope", o.optJSONArray("areas"))
            .put("areas", o.optJSONArray("areas")).put("depth", o.optString("depth")).put("depth_id", o.optString("depth"))
            .put("file_count", files).put("size_bytes", size).put("size_kb", (size + 1023) / 1024)
            .put("size_tier", o.optString("size_tier")).put("prep_level", o.optString("prep_level"))
            .put("scan_blocked", o.optInt("scan_blocked")).put("scan_warned", o.optInt("scan_warned"))
            .put("cost_cr", paid?.cr ?: 0).put("cost_usd", o.optString("quote_usd").ifBlank { "0" })
            .put("paid_amount", o.optString("quote_amount")).put("paid_currency", o.optString("quote_currency"))
            .put("tx_signature", sig.ifBlank { null }).put("submitted_at", iso(nowMs())).put("customer_note", o.optString("customer_note"))
            .put("wallet", u.wallet).put("verdict", "").put("timeline", arr(emptyList())).put("source", src)
            .put("usd", (paid?.usd ?: BigDecimal.ZERO).toDouble())
        val ord = Ord(seq, u.wallet, w).event("received")
        repo?.let { ord.repoDir = it.first }
        zip?.let { z -> ord.zip = File(s.dir("data", "target/nx-stub-data").apply { mkdirs() }, "$id.zip").apply { writeBytes(z) } }
        paid?.consumed = true
        orders[id] = ord
        idempotent[key] = id
        extra.autopilot(ord)
        return receipt(ord)
    }

    private fun receipt(o: Ord) = json(JSONObject().put("order_id", o.o.getString("order_id")).put("status", o.o.getString("status"))
        .put("held_cr", o.o.optLong("cost_cr")))

    private fun multipart(body: ByteArray, ct: String): Map<String, ByteArray> {
        val boundary = ("--" + ct.substringAfter("boundary=").substringBefore(';').trim('"')).toByteArray()
        val out = HashMap<String, ByteArray>()
        var i = find(body, boundary, 0)
        while (i >= 0) {
            val start = i + boundary.size
            val headEnd = find(body, "\r\n\r\n".toByteArray(), start)
            if (headEnd < 0 || body[start] == '-'.code.toByte()) break
            val next = find(body, "\r\n".toByteArray() + boundary, headEnd + 4)
            if (next < 0) break
            Regex("[; ]name=\"([^\"]*)\"").find(String(body, start, headEnd - start, Charsets.UTF_8))?.let {
                out[it.groupValues[1]] = body.copyOfRange(headEnd + 4, next)
            }
            i = next + 2
        }
        return out
    }

    private fun find(h: ByteArray, n: ByteArray, from: Int): Int {
        outer@ for (i in from..h.size - n.size) {
            for (j in n.indices) if (h[i + j] != n[j]) continue@outer
            return i
        }
        return -1
    }

    // ── contributions and rewards ──

    private fun contribute(r: Req, u: User): Resp {
        val b = r.json
        val body = b.optString("body")
        if (body.isBlank()) fail(400, "empty_body")
        val seq = next()
        val now = iso(nowMs())
        val o = JSONObject().put("id", "ctb_$seq").put("title", b.optString("title")).put("kind", b.optString("kind"))
            .put("status", "pending").put("earned_cr", "0").put("summary", "").put("reason", "").put("categories", arr(emptyList()))
            .put("submitted_at", now).put("updated_at", now).put("origin", "contribution").put("wallet", u.wallet)
            .put("body_bytes", body.toByteArray().size)
        contributions["ctb_$seq"] = Con(seq, u.wallet, o, body, b.optString("note")).also(extra::autopilot)
        return json(JSONObject().put("id", "ctb_$seq").put("status", o.getString("status")))
    }

    internal fun reward(wallet: String, kind: String, nx: BigInteger, contribution: String, note: String): JSONObject =
        JSONObject().put("id", "rw_${next()}").put("wallet", wallet).put("kind", kind).put("amount_nx", nx.toString())
            .put("reference_id", contribution).put("contribution_id", contribution).put("note", note).put("at", iso(nowMs()))
            .put("claimed", false).put("revoked", false).also { rewards += it }

    internal fun rewardSummary(wallet: String): JSONObject {
        val mine = rewards.filter { it.optString("wallet") == wallet && !it.optBoolean("revoked") }
        fun sum(l: List<JSONObject>) = l.fold(BigInteger.ZERO) { a, x -> a + BigInteger(x.optString("amount_nx", "0")) }.toString()
        val byKind = JSONObject()
        mine.groupBy { it.optString("kind") }.forEach { (k, l) -> byKind.put(k, sum(l)) }
        return JSONObject().put("decimals", 6).put("total_nx", sum(mine)).put("claimed_nx", sum(mine.filter { it.optBoolean("claimed") }))
            .put("by_kind", byKind).put("claim_enabled", false).put("spend_enabled", false)
    }
}
