// Stands in for the three servers the app talks to and that can't be had here: one HTTPS server on
// the loopback address, port 443, answering by Host header as https://service.example/app (ServiceStub),
// https://api.mainnet-beta.solana.com (SolanaStub) and https://updates.example (UpdateStub).
// Test scope only. Tests call reset() (which also starts it) before each test; main() runs it on its own.
package help.nacodex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubServer {
    private const val SERVER_KEY = "nx.stub.server"
    private const val HANDLER_KEY = "nx.stub.handler"

    @Volatile private var stubs = Stubs(StubSettings(emptyMap()))

    /** The settings of the current state (see [reset]). */
    val settings: StubSettings get() = stubs.settings
    /** The Solana stand-in, e.g. to read a balance a payment moved. */
    val solana: SolanaStub get() = stubs.solana
    /** The service stand-in's state. */
    val service: ServiceStub get() = stubs.service

    private class Stubs(val settings: StubSettings) {
        val solana = SolanaStub(settings)
        val service = ServiceStub(settings, solana)
        val updates = UpdateStub(settings)
    }

    private val handler = HttpHandler { ex -> serve(ex) }

    /**
     * Starts the server once per JVM. Each Robolectric sandbox loads its own copy of this class, so the
     * one HttpsServer is kept in the system properties and the calling copy's handler is put in place.
     */
    fun ensureStarted() = synchronized(System.getProperties()) {
        val props = System.getProperties()
        val server = props[SERVER_KEY] as HttpsServer? ?: start().also { props[SERVER_KEY] = it }
        if (props[HANDLER_KEY] !== handler) {
            try { server.removeContext("/") } catch (_: IllegalArgumentException) {}
            server.createContext("/", handler)
            props[HANDLER_KEY] = handler
        }
    }

    /** Fresh state for a test (the server started if need be): settings [overrides] (keys as in [StubSettings]) hold until the next reset. */
    fun reset(vararg overrides: Pair<String, String>) {
        stubs = Stubs(StubSettings(overrides.toMap()))
        ensureStarted()
    }

    /**
     * A service route as [wallet] would call it (no token needed): the second party of a job, e.g. an admin
     * delivering an order. Returns the reply body; a refusal comes back as its error JSON.
     */
    fun call(method: String, path: String, body: String? = null, wallet: String? = null): String {
        val r = Req(method, path.substringBefore('?'), query(path.substringAfter('?', "")), emptyMap(),
            (body ?: "").toByteArray(), wallet)
        return String(service.handle(r).body, Charsets.UTF_8)
    }

    private fun start(): HttpsServer {
        val pass = (System.getProperty("nx.tls.password") ?: "changeit").toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        File(System.getProperty("nx.tls.keystore") ?: "target/nx-tls.p12").inputStream().use { ks.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 50)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "nx-stub").apply { isDaemon = true } }
        server.start()
        return server
    }

    private fun serve(ex: HttpExchange) {
        val resp = try {
            val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase()
            val limit = settings.long("max_upload_kb", 204_800) * 1024
            if ((ex.requestHeaders.getFirst("Content-Length")?.toLongOrNull() ?: 0) > limit) {
                Resp(413, "text/plain", ByteArray(0))
            } else {
                val r = Req(ex.requestMethod, ex.requestURI.rawPath, query(ex.requestURI.rawQuery ?: ""),
                    ex.requestHeaders.mapKeys { it.key.lowercase() }.mapValues { it.value.first() },
                    ex.requestBody.readBytes(), null)
                val s = stubs
                when (host) {
                    "service.example" -> s.service.handle(r)
                    "api.mainnet-beta.solana.com" -> s.solana.handle(r)
                    "updates.example" -> s.updates.handle(r)
                    else -> Resp(404, "text/plain", ByteArray(0))
                }
            }
        } catch (e: Exception) {
            err(500, "server_error", e.javaClass.simpleName)
        }
        ex.responseHeaders.set("Content-Type", resp.type)
        ex.sendResponseHeaders(resp.status, if (resp.body.isEmpty()) -1 else resp.body.size.toLong())
        if (resp.body.isNotEmpty()) ex.responseBody.use { it.write(resp.body) }
        ex.close()
    }

    private fun query(q: String): Map<String, String> = q.split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    @JvmStatic
    fun main(args: Array<String>) {
        ensureStarted()
        println("stand-ins listening on ${InetAddress.getLoopbackAddress().hostAddress}:443")
        Thread.currentThread().join()
    }
}

/** One request: [path] is raw (percent-encoded); [asWallet] is set only by [StubServer.call]. */
class Req(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: ByteArray,
    val asWallet: String?,
) {
    val text: String get() = String(body, Charsets.UTF_8)
    val json: JSONObject by lazy { text.trim().let { if (it.startsWith("{")) JSONObject(it) else JSONObject() } }
    private val seg = path.split('/').map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }

    /** Matches "GET /a/ * /b" patterns (no spaces around *); returns the values of the * segments. */
    fun at(pattern: String): List<String>? {
        val m = pattern.substringBefore(' ')
        val ps = pattern.substringAfter(' ').split('/')
        if (m != method || ps.size != seg.size) return null
        val out = ArrayList<String>()
        for (i in ps.indices) if (ps[i] == "*") out += seg[i] else if (ps[i] != seg[i]) return null
        return out
    }
}

class Resp(val status: Int, val type: String, val body: ByteArray)

/** Thrown to answer with an error reply. */
class Fail(val resp: Resp) : Exception()

fun json(o: JSONObject, status: Int = 200) = Resp(status, "application/json; charset=utf-8", o.toString().toByteArray())
fun err(status: Int, code: String, detail: String = code) = json(JSONObject().put("error", code).put("detail", detail), status)
fun fail(status: Int, code: String, detail: String = code): Nothing = throw Fail(err(status, code, detail))

fun nowMs(): Long = Instant.now().toEpochMilli() // java.time: not faked by Robolectric's clock
fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()
fun isoMs(s: String): Long? = try { Instant.parse(s).toEpochMilli() } catch (e: Exception) { null }
fun arr(items: Collection<Any?>): JSONArray = JSONArray(items)
fun strings(a: JSONArray?): List<String> = (0 until (a?.length() ?: 0)).map { a!!.optString(it) }.filter { it.isNotBlank() }
fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }
fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)

private const val B58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

fun b58(bytes: ByteArray): String {
    var n = BigInteger(1, bytes)
    val sb = StringBuilder()
    val base = BigInteger.valueOf(58)
    while (n.signum() > 0) { val qr = n.divideAndRemainder(base); sb.append(B58[qr[1].toInt()]); n = qr[0] }
    repeat(bytes.takeWhile { it.toInt() == 0 }.size) { sb.append('1') }
    return sb.reverse().toString()
}

fun unb58(s: String): ByteArray {
    var n = BigInteger.ZERO
    for (c in s) { val d = B58.indexOf(c); require(d >= 0) { "base58" }; n = n.multiply(BigInteger.valueOf(58)).add(BigInteger.valueOf(d.toLong())) }
    val raw = if (n.signum() == 0) ByteArray(0) else n.toByteArray().let { if (it[0].toInt() == 0) it.copyOfRange(1, it.size) else it }
    return ByteArray(s.takeWhile { it == '1' }.length) + raw
}

/** The ed25519 detached [sig] by [pub] over [msg], checked with bcprov. */
fun ed25519Ok(pub: ByteArray, msg: ByteArray, sig: ByteArray): Boolean = try {
    Ed25519Signer().run { init(false, Ed25519PublicKeyParameters(pub, 0)); update(msg, 0, msg.size); verifySignature(sig) }
} catch (e: Exception) { false }
