package help.nacodex.app.update

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.util.Log
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object NxUpdate {
    private const val TAG = "NxUpdate"
    private const val PREFS = "nx_update"
    private const val HOST = "updates.example"
    private const val K_CHECKED = "checked_at"
    private const val K_RELEASE = "release"
    private const val K_NOTIFIED = "notified_code"
    private const val K_POPUP = "popup_code"
    private const val CHECK_GAP_MS = 6L * 3_600_000L
    private const val MAX_MANIFEST_BYTES = 4_096
    private const val MAX_APK_BYTES = 120L * 1024 * 1024
    const val APK_MIME = "application/vnd.android.package-archive"
    private const val APK_DIR = "apk"
    const val MANIFEST_PATH = "/apk/latest.json"
    private val NAME_RE = Regex("^[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}$")
    private val SHA_RE = Regex("^[0-9a-f]{64}$")

    data class Release(
        val code: Int,
        val name: String,
        val apk: String,
        val size: Long,
        val sha256: String,
    ) {
        fun toJson(): String = JSONObject()
            .put("version_code", code).put("version_name", name)
            .put("apk", apk).put("size", size).put("sha256", sha256)
            .toString()
    }

    /** Relative download path; the name shape is already bounded by NAME_RE. */
    fun apkPathFor(name: String): String = "/$APK_DIR/Nacodex_${name.replace(".", "")}.apk"

    /** Strict read: every field must exist and be well-formed. Anything
     * else is treated as "no release" — a malformed manifest can never
     * surface a bogus update. */
    fun parse(text: String): Release? = try {
        val t = text.trim()
        if (text.length > MAX_MANIFEST_BYTES || !t.startsWith("{")) {
            null
        } else {
            val o = JSONObject(t)
            val code = o.optInt("version_code", -1)
            val name = o.optString("version_name", "")
            val apk = o.optString("apk", "")
            val size = o.optLong("size", -1L)
            val sha = o.optString("sha256", "")
            when {
                code <= 0 -> null
                !NAME_RE.matches(name) -> null
                apk != apkPathFor(name) -> null
                size <= 0L || size > MAX_APK_BYTES -> null
                !SHA_RE.matches(sha) -> null
                else -> Release(code, name, apk, size, sha)
            }
        }
    } catch (e: Exception) {
        null
    }

    /** A release newer than [thisCode], else null. */
    fun newer(r: Release?, thisCode: Int = 40): Release? =
        if (r != null && r.code > thisCode) r else null

    internal fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Last release the manifest contained, as stored by [check]. */
    fun cached(ctx: Context): Release? =
        prefs(ctx).getString(K_RELEASE, null)?.let(::parse)

    // ── discovery ──────────────────────────────────────────────────

    internal fun base(): String = "https://updates.example".trimEnd('/')

    /** Only https URLs on the update host under /apk/ are allowed. */
    internal fun allowed(url: String): Boolean = try {
        val u = Uri.parse(url)
        u.scheme == "https" && u.host == HOST
            && (u.path ?: "").startsWith("/$APK_DIR/")
    } catch (e: Exception) {
        false
    }

    internal val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .followRedirects(false).followSslRedirects(false)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    /** Read the manifest at most once per 6 hours unless forced. Every
     * failure (or anything not shaped like the manifest) returns the
     * cached release or null — never an exception at the caller. */
    suspend fun check(ctx: Context, force: Boolean = false): Release? =
        withContext(Dispatchers.IO) {
            val prefs = prefs(ctx)
            val now = System.currentTimeMillis()
            if (!force && now - prefs.getLong(K_CHECKED, 0L) < CHECK_GAP_MS) {
                return@withContext cached(ctx)
            }
            val url = base() + MANIFEST_PATH
            if (!allowed(url)) { // cannot happen while the constants hold
                Log.w(TAG, "manifest url refused")
                return@withContext cached(ctx)
            }
            try {
                val req = Request.Builder().url(url)
                    .header("Cache-Control", "no-cache")
                    .build()
                client.newCall(req).execute().use { resp ->
                    val type = resp.header("Content-Type") ?: ""
                    val body = resp.body?.byteStream()?.use {
                        readCapped(it, MAX_MANIFEST_BYTES + 1)
                    }
                    // anything but a small JSON 200 reads as no release
                    val fresh = if (resp.code == 200 && type.contains("json")
                        && body != null && body.size <= MAX_MANIFEST_BYTES) {
                        parse(String(body, Charsets.UTF_8))
                    } else {
                        null
                    }
                    // stamped whenever a response came back, release or not
                    prefs.edit().putLong(K_CHECKED, now).apply()
                    if (fresh == null) {
                        Log.i(TAG, "no release: http=${resp.code} type=$type")
                    } else {
                        prefs.edit().putString(K_RELEASE, fresh.toJson()).apply()
                        Log.i(TAG, "release b${fresh.code} ${fresh.name} " +
                            "(this b40)")
                    }
                    fresh ?: cached(ctx)
                }
            } catch (e: Exception) {
                Log.i(TAG, "manifest not read: ${e.javaClass.simpleName}")
                cached(ctx)
            }
        }

    internal class SizeExceeded : Exception()

    internal fun readCapped(s: InputStream, max: Int): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        val buf = ByteArray(1024)
        while (out.size() < max) {
            val n = s.read(buf, 0, minOf(buf.size, max - out.size()))
            if (n < 0) break
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

    /** Notification de-dup: at most once per published build. */
    fun claimNotice(ctx: Context, r: Release): Boolean =
        claim(ctx, K_NOTIFIED, r)

    /** Popup de-dup: at most once per published build, under its own key. */
    fun claimPopup(ctx: Context, r: Release): Boolean =
        claim(ctx, K_POPUP, r)

    private fun claim(ctx: Context, key: String, r: Release): Boolean {
        val p = prefs(ctx)
        if (!isNewClaim(p.getInt(key, 0), r.code)) return false
        p.edit().putInt(key, r.code).apply()
        return true
    }

    // ── install ────────────────────────────────────────────────────

    fun canInstall(ctx: Context): Boolean = ctx.packageManager.canRequestPackageInstalls()

    fun installPermissionIntent(ctx: Context): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))

    enum class Failure { NOT_ALLOWED_URL, NETWORK, SIZE, HASH, NOT_THIS_APP, VERSION, SIGNER }

    sealed class Outcome {
        class Ready(val install: Intent) : Outcome()
        class Failed(val why: Failure) : Outcome()
    }

    /**
     * Download the release's APK and build the install intent for it.
     * [progress] gets (bytesSoFar, total).
     */
    suspend fun download(
        ctx: Context,
        r: Release,
        progress: (Long, Long) -> Unit,
    ): Outcome = withContext(Dispatchers.IO, NxUpdateDownloadApk(r, ctx, progress))

    /** Every check between the bytes and the system installer.
     * null means proceed. */
    internal fun verify(
        ctx: Context, file: File, r: Release, size: Long, sha: String,
    ): Failure? {
        if (size != r.size) return Failure.SIZE
        if (sha != r.sha256) return Failure.HASH
        val pm = ctx.packageManager
        val apk = try {
            pm.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
        } catch (e: Exception) {
            null
        } ?: return Failure.NOT_THIS_APP
        if (apk.packageName != ctx.packageName) return Failure.NOT_THIS_APP
        if (apk.longVersionCode != r.code.toLong()) return Failure.VERSION
        val installed = try {
            pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        } catch (e: Exception) {
            null
        }
        val signers = signers(apk)
        if (signers.isEmpty() || signers != signers(installed)) return Failure.SIGNER
        return null
    }

    /** SHA-256 fingerprints of the signing certificates. */
    private fun signers(info: PackageInfo?): Set<String> {
        val si = info?.signingInfo ?: return emptySet()
        val certs = if (si.hasMultipleSigners()) si.apkContentsSigners
        else si.signingCertificateHistory
        return (certs ?: emptyArray()).map { sig ->
            MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())
                .joinToString("", transform = NxUpdateSignerHexByte)
        }.toSet()
    }

    /** De-dup rule: claim only a strictly newer code than the stored mark. */
    fun isNewClaim(stored: Int, code: Int): Boolean = code > stored
}
