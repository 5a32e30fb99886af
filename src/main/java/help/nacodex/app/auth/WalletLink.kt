/*
 * Runs a request and reply exchange with a wallet app over deep links. connect creates a fresh
 * keypair, opens the wallet's link, and gets back the wallet's encryption key plus an encrypted
 * account and session, which it stores. signMessage and signTransaction seal a JSON body with that
 * connection's keys, send it the same way, and decrypt the answer. Each exchange goes through
 * roundTrip, which parks one CompletableDeferred in pending until deliver hands it the redirect
 * URI or the timeout elapses, and starting another exchange cancels the earlier wait. Connection
 * state lives in one private preferences file, read back by saved and wiped by forget.
 */
package help.nacodex.app.auth

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import help.nacodex.app.core.Base58

import java.security.SecureRandom

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONObject

/**
 * Deep-link wallet link (Phantom / Solflare / Backpack). Each request opens the
 * wallet's universal link and waits for its reply on [REDIRECT], which is handed
 * in through [deliver]. Payloads are sealed with NaClBox using an ephemeral
 * keypair per connection; our public key goes out as dapp_encryption_public_key.
 */
object WalletLink {

    /**
     * Sent as redirect_link on every request; URIs arriving here must be passed to deliver, or
     * every roundTrip ends in NoAnswer.
     */
    const val REDIRECT = "nacodexhelp://wallet"
    private const val APP_URL = "https://nacodex.help"
    private const val PREFS = "nx_wallet_link"
    private const val TAG = "WalletLink"

    /**
     * type is the lookup key for kindOfType, and base is the URL each operation appends its path
     * to. launch tries packages in order, and encKeyParam names the query parameter that carries
     * the wallet's encryption key in the connect reply.
     */
    enum class Kind(
        val type: String,
        val base: String,
        val packages: List<String>,
        val encKeyParam: String,
        val title: String
    ) {
        PHANTOM(
            "phantom", "https://phantom.app/ul/v1",
            listOf("app.phantom"),
            "phantom_encryption_public_key", "Phantom"
        ),
        SOLFLARE(
            "solflare", "https://solflare.com/ul/v1",
            listOf("com.solflare.mobile"),
            "solflare_encryption_public_key", "Solflare"
        ),
        /**
         * Two package names are listed; launch picks the first one that is installed.
         */
        BACKPACK(
            "backpack", "https://backpack.app/ul/v1",
            listOf("app.backpack.mobile.standalone", "app.backpack.mobile"),
            "wallet_encryption_public_key", "Backpack"
        );
    }

    /**
     * Returns null for a null or unknown type string.
     */
    fun kindOfType(type: String?): Kind? = Kind.values().firstOrNull { it.type == type }

    /**
     * Matches when pkg is any of a kind's package names; a null pkg yields null.
     */
    fun kindOfPackage(pkg: String?): Kind? = Kind.values().firstOrNull { pkg != null && pkg in it.packages }

    /**
     * connect builds one Connection with empty wallet and session only to decrypt its reply; the
     * stored one carries both. mySecret and myPublic form one keypair, and walletEncPub is the
     * wallet's key; sealed and open need all three together.
     */
    class Connection(
        val kind: Kind,
        val wallet: String,
        val session: String,
        val walletEncPub: ByteArray,
        val mySecret: ByteArray,
        val myPublic: ByteArray
    )

    /**
     * Thrown by roundTrip only when the timeout elapses before deliver completes the wait.
     */
    class NoAnswer : Exception("wallet did not answer")
    /**
     * code is either the wallet's errorCode value or a local tag such as "connect", "sign",
     * "decrypt" or "encrypt"; rejected is true only for "4001".
     */
    class WalletError(val code: String, message: String) : Exception(message) {
        val rejected get() = code == "4001"
    }

    // ── callback plumbing ─────────────────────────────────────────────────────

    @Volatile
    private var pending: CompletableDeferred<Uri>? = null

    /** Called with the nacodexhelp://wallet callback. */
    fun deliver(uri: Uri): Boolean {
        // With nothing waiting, the URI is refused and false returned, so a stray or late callback
        // is dropped.
        val p = pending ?: return false
        // Clearing before completing means a repeated delivery of the same reply finds nothing and
        // returns false.
        pending = null
        // complete returns false if this deferred was already cancelled or completed.
        return p.complete(uri)
    }

    /**
     * True only while a roundTrip's deferred is neither completed nor cancelled.
     */
    fun isWaiting(): Boolean = pending?.isActive == true

    // ── round trip ────────────────────────────────────────────────────────────

    private suspend fun roundTrip(ctx: Context, kind: Kind, uri: Uri, timeoutMs: Long): Uri {
        // Only one reply can be awaited. An earlier waiting call is cancelled, so its await ends
        // with a cancellation rather than NoAnswer.
        pending?.cancel()
        val def = CompletableDeferred<Uri>()
        // pending is set before launching so that a reply arriving quickly still finds it.
        pending = def
        launch(ctx, kind, uri)
        // Null here means the timeout elapsed.
        val hit = withTimeoutOrNull(timeoutMs) { def.await() }
        // Clears pending only if it still holds this call's deferred; a newer roundTrip may have
        // replaced it and must keep its own.
        if (pending === def) pending = null
        if (hit == null) throw NoAnswer()
        // Any errorCode parameter overrides the rest of the reply; for example, errorCode=4001
        // throws a WalletError whose rejected is true.
        hit.getQueryParameter("errorCode")?.let { code ->
            throw WalletError(code, hit.getQueryParameter("errorMessage") ?: "wallet error $code")
        }
        return hit
    }

    /**
     * Hand the link to the wallet. Prefer the specific app when installed; the
     * generic ACTION_VIEW intent is the fallback.
     */
    private fun launch(ctx: Context, kind: Kind, uri: Uri) {
        val pm = ctx.packageManager
        // getPackageInfo throws for a package that is not installed, so pkg is the first listed
        // package present, or null.
        val pkg = kind.packages.firstOrNull { p ->
            try { pm.getPackageInfo(p, 0); true } catch (_: Exception) { false }
        }
        // NEW_TASK is required when ctx is not an Activity.
        val view = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            // If the pinned package cannot take the link, the catch retries unpinned; if the
            // unpinned intent also finds no handler, ActivityNotFoundException reaches the caller.
            ctx.startActivity(if (pkg != null) Intent(view).setPackage(pkg) else view)
        } catch (_: ActivityNotFoundException) {
            ctx.startActivity(view)
        }
    }

    // ── crypto ────────────────────────────────────────────────────────────────

    private fun open(conn: Connection, data: String, nonce: String): JSONObject {
        // Uses the wallet's public key with this side's secret key on the Base58-decoded data and
        // nonce. A null result becomes WalletError "decrypt", and plaintext that is not a JSON
        // object makes JSONObject throw.
        val plain = NaClBox.Box(conn.walletEncPub, conn.mySecret)
            .open(Base58.decode(data), Base58.decode(nonce))
            ?: throw WalletError("decrypt", "could not read the wallet's answer")
        return JSONObject(String(plain, Charsets.UTF_8))
    }

    /** Seal a payload for the wallet. Returns (nonceB58, payloadB58). */
    private fun sealed(conn: Connection, json: JSONObject): Pair<String, String> {
        // Each sealed payload gets a fresh random 24-byte nonce, which travels beside the payload
        // as the nonce query parameter.
        val nonce = ByteArray(24).also { SecureRandom().nextBytes(it) }
        val ct = NaClBox.Box(conn.walletEncPub, conn.mySecret)
            .box(json.toString().toByteArray(Charsets.UTF_8), nonce)
            ?: throw WalletError("encrypt", "could not prepare the wallet request")
        return Base58.encode(nonce) to Base58.encode(ct)
    }

    // ── operations ────────────────────────────────────────────────────────────

    /** Connect. Returns the live session; one wallet rendezvous. */
    suspend fun connect(ctx: Context, kind: Kind, timeoutMs: Long): Connection {
        // A new keypair for each connect. Its public key goes out in the URL; the secret key stays
        // in the Connection and in preferences.
        val kp = NaClBox.Box.keyPair()
        val uri = Uri.parse(kind.base).buildUpon()
            .appendPath("connect")
            .appendQueryParameter("app_url", APP_URL)
            .appendQueryParameter("dapp_encryption_public_key", Base58.encode(kp.publicKey))
            .appendQueryParameter("redirect_link", REDIRECT)
            .appendQueryParameter("cluster", "mainnet-beta")
            .build()
        val hit = roundTrip(ctx, kind, uri, timeoutMs)
        // The parameter name differs per wallet; for example, Phantom replies in
        // phantom_encryption_public_key.
        val walletEnc = Base58.decode(
            hit.getQueryParameter(kind.encKeyParam)
                ?: throw WalletError("connect", "the wallet sent no key")
        )
        // Provisional connection: only the keys are needed to decrypt the reply that carries the
        // wallet and session.
        val conn = Connection(kind, "", "", walletEnc, kp.secretKey, kp.publicKey)
        val data = hit.getQueryParameter("data") ?: throw WalletError("connect", "no data")
        val nonce = hit.getQueryParameter("nonce") ?: throw WalletError("connect", "no nonce")
        val out = open(conn, data, nonce)
        // getString throws JSONException if public_key or session is missing, so nothing is saved
        // in that case.
        val full = Connection(
            kind,
            out.getString("public_key"),
            out.getString("session"),
            walletEnc, kp.secretKey, kp.publicKey
        )
        // Overwrites any earlier saved connection, since a single set of preference keys is used.
        save(ctx, full)
        // Logs only the first 8 characters of the wallet string.
        Log.i(TAG, "connected ${kind.title} ${full.wallet.take(8)}…")
        return full
    }

    /** Ask the wallet to sign a message. Returns the decoded signature. */
    suspend fun signMessage(ctx: Context, conn: Connection, message: ByteArray, timeoutMs: Long): ByteArray {
        // The session from connect goes inside the encrypted body; only the public key, nonce and
        // payload travel in the URL.
        val body = JSONObject()
            .put("message", Base58.encode(message))
            .put("session", conn.session)
            .put("display", "utf8")
        val (nonce, payload) = sealed(conn, body)
        val uri = Uri.parse(conn.kind.base).buildUpon()
            .appendPath("signMessage")
            .appendQueryParameter("dapp_encryption_public_key", Base58.encode(conn.myPublic))
            .appendQueryParameter("nonce", nonce)
            .appendQueryParameter("payload", payload)
            .appendQueryParameter("redirect_link", REDIRECT)
            .build()
        val hit = roundTrip(ctx, conn.kind, uri, timeoutMs)
        val out = open(conn,
            hit.getQueryParameter("data") ?: throw WalletError("sign", "no data"),
            hit.getQueryParameter("nonce") ?: throw WalletError("sign", "no nonce"))
        // The decrypted signature field is Base58 text, and its raw bytes are returned.
        return Base58.decode(out.getString("signature"))
    }

    /** Ask the wallet to sign a transaction. Returns the signed transaction bytes. */
    suspend fun signTransaction(ctx: Context, conn: Connection, tx: ByteArray, timeoutMs: Long): ByteArray {
        // The transaction is Base58-encoded into the body before sealing; missing reply fields
        // share the "sign" code with signMessage.
        val body = JSONObject()
            .put("transaction", Base58.encode(tx))
            .put("session", conn.session)
        val (nonce, payload) = sealed(conn, body)
        val uri = Uri.parse(conn.kind.base).buildUpon()
            .appendPath("signTransaction")
            .appendQueryParameter("dapp_encryption_public_key", Base58.encode(conn.myPublic))
            .appendQueryParameter("nonce", nonce)
            .appendQueryParameter("payload", payload)
            .appendQueryParameter("redirect_link", REDIRECT)
            .build()
        val hit = roundTrip(ctx, conn.kind, uri, timeoutMs)
        val out = open(conn,
            hit.getQueryParameter("data") ?: throw WalletError("sign", "no data"),
            hit.getQueryParameter("nonce") ?: throw WalletError("sign", "no nonce"))
        // Returns the signed transaction as raw bytes decoded from the reply's Base58 field.
        return Base58.decode(out.getString("transaction"))
    }

    // ── persistence ───────────────────────────────────────────────────────────

    private fun save(ctx: Context, c: Connection) {
        // apply writes asynchronously. The secret key is stored Base58-encoded next to the other
        // fields.
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("kind", c.kind.name)
            .putString("wallet", c.wallet)
            .putString("session", c.session)
            .putString("wenc", Base58.encode(c.walletEncPub))
            .putString("sec", Base58.encode(c.mySecret))
            .putString("pub", Base58.encode(c.myPublic))
            .apply()
    }

    /**
     * Returns the stored connection only when both the kind and the wallet match what was saved;
     * otherwise it returns null.
     */
    fun saved(ctx: Context, kind: Kind, wallet: String): Connection? {
        return try {
            val p = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            if (p.getString("kind", null) != kind.name || p.getString("wallet", null) != wallet) return null
            // A missing field fails its !! and a bad Base58 string fails decoding; either case
            // lands in the catch and yields null.
            Connection(
                kind, wallet,
                p.getString("session", null)!!,
                Base58.decode(p.getString("wenc", null)!!),
                Base58.decode(p.getString("sec", null)!!),
                Base58.decode(p.getString("pub", null)!!)
            )
        } catch (_: Exception) { null }
    }

    /**
     * Removes every stored field, so saved returns null afterwards; a roundTrip already waiting is
     * unaffected.
     */
    fun forget(ctx: Context) {
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
