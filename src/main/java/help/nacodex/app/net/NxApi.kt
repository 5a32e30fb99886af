package help.nacodex.app.net

import android.util.Log
import help.nacodex.app.net.NxApi.Companion.sharedClient
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * Coroutine JSON HTTP client for the backend API. Requests run on [Dispatchers.IO]; authenticated requests send the
 * token from [tokenProvider] as a Bearer header, and a 401 on such a request calls [onUnauthorized].
 *
 * Error mapping is based on the HTTP status and the JSON `error` code, not on message text. A 404 without a
 * domain-specific code classifies as NOT_AVAILABLE, a 404 with one as NOT_FOUND. `501` or `error:"not_implemented"`
 * → NOT_AVAILABLE.
 */
class NxApi(
    private val baseUrl: String = "https://service.example/app",
    private val tokenProvider: () -> String?,
    private val onUnauthorized: () -> Unit,
    private val client: OkHttpClient = sharedClient,
) {
    companion object {
        private const val TAG = "NxApi"
        val JSON = "application/json; charset=utf-8".toMediaType()

        // One shared client with explicit timeouts. Lazy — built only on first API use.
        val sharedClient: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build()
        }

        // error code vocabulary (server + client). Kept as constants so the ViewModel / screen don't retype strings.
        const val ORDER_NOT_FOUND = "order_not_found"
        const val FILE_TOO_LARGE = "file_too_large"
        private const val MAX_RAW = 4000 // cap the excerpt kept for diagnostics

        /** Percent-encodes a single path segment as UTF-8, with spaces as `%20`. */
        fun seg(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

        /** The wire code the CLIENT classifies on: the server's `error` string, EXCEPT a bare 413 (no error named)
         *  normalizes to [FILE_TOO_LARGE]; a 413 that DID name an error keeps it. */
        fun codeFor(status: Int, served: String): String =
            if (status == 413 && served.isBlank()) FILE_TOO_LARGE else served

        /** Status+code → kind. Code wins for `not_implemented`/`not_whitelisted`; status maps the generic cases. */
        fun kindFor(status: Int, code: String): ApiError.Kind = when {
            status == 401 -> ApiError.Kind.UNAUTHORIZED
            status == 403 && code == "not_whitelisted" -> ApiError.Kind.NOT_WHITELISTED
            status == 403 -> ApiError.Kind.FORBIDDEN
            // a 404 with NO application `error` (blank) or a generic/route-shaped one means the route isn't there
            // → NOT_AVAILABLE; a 404 that names a domain object (e.g. `order_not_found`) → NOT_FOUND.
            status == 404 && isRouteMissing(code) -> ApiError.Kind.NOT_AVAILABLE
            status == 404 -> ApiError.Kind.NOT_FOUND
            status == 501 || code == "not_implemented" -> ApiError.Kind.NOT_AVAILABLE
            status == 429 -> ApiError.Kind.RATE_LIMITED
            status >= 500 -> ApiError.Kind.SERVER
            else -> ApiError.Kind.BAD_REQUEST
        }

        /** A 404 code that does NOT name a domain object → the route/handler isn't there. */
        private fun isRouteMissing(code: String): Boolean =
            code.isBlank() || code.equals("Not Found", true) || code == "not_found" || code == "not_implemented"
    }

    /** A decoded response: status + the raw body text + the parsed JSONObject (null when the body is not an object). */
    class Reply(val status: Int, val json: JSONObject?, val text: String) {
        @Throws(JSONException::class)
        fun requireJson(): JSONObject = json ?: throw JSONException("body is not a JSON object")
    }

    suspend fun get(path: String, authed: Boolean = false): ApiResult<Reply> =
        execute(Request.Builder().get(), path, authed)

    suspend fun post(path: String, body: JSONObject, authed: Boolean = false): ApiResult<Reply> =
        execute(Request.Builder().post(body.toString().toRequestBody(JSON)), path, authed)

    /** POST a pre-built body (e.g. a multipart upload). [headers] are set on the request. */
    suspend fun postBody(
        path: String,
        body: RequestBody,
        authed: Boolean = false,
        headers: Map<String, String> = emptyMap(),
    ): ApiResult<Reply> {
        val b = Request.Builder().post(body)
        headers.forEach { (k, v) -> b.header(k, v) }
        return execute(b, path, authed)
    }

    private suspend fun execute(builder: Request.Builder, path: String, auth: Boolean): ApiResult<Reply> =
        withContext(Dispatchers.IO) {
            val url = (baseUrl.trimEnd('/') + path).toHttpUrlOrNull() ?: return@withContext ApiResult.Err(ApiError.notConfigured("bad_url"))
            builder.url(url).header("Accept", "application/json").header("User-Agent", "NacodexHelp-Android/1.0.19")
            if (auth) {
                val tok = tokenProvider()
                if (tok.isNullOrBlank()) return@withContext ApiResult.Err(ApiError(ApiError.Kind.UNAUTHORIZED, code = "no_session"))
                builder.header("Authorization", "Bearer $tok")
            }
            val request = builder.build()
            try {
                client.newCall(request).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    classify(resp.code, parseObject(text), text, path, auth)
                }
            } catch (e: IOException) {
                // only the exception class name is reported, never its message
                ApiResult.Err(ApiError.network(e.javaClass.simpleName))
            }
        }

    private fun classify(status: Int, json: JSONObject?, text: String, path: String, auth: Boolean): ApiResult<Reply> {
        val code = codeFor(status, json?.optString("error", "").orEmpty())
        if (status !in 200..299) {
            val kind = kindFor(status, code)
            if (kind == ApiError.Kind.UNAUTHORIZED && auth) {
                try { onUnauthorized() } catch (e: Exception) { Log.w(TAG, "onUnauthorized failed: ${e.javaClass.simpleName}") }
            }
            val detail = json?.optString("detail", "")?.ifBlank { json.optString("message", "") }.orEmpty()
            // NOT_AVAILABLE carries the PATH in `detail` instead of the server's message, plus the capped raw excerpt.
            return ApiResult.Err(ApiError(kind, status, code, if (kind == ApiError.Kind.NOT_AVAILABLE) path else detail, text.take(MAX_RAW)))
        }
        // A successful status that still reports "not_implemented" is treated as an unavailable route.
        if (code == "not_implemented") {
            return ApiResult.Err(ApiError.notAvailable(path))
        }
        return ApiResult.Ok(Reply(status, json, text))
    }

    /** Parse a JSON OBJECT body, else null (non-JSON, a `null` literal, or a non-object top-level). */
    private fun parseObject(text: String): JSONObject? {
        val t = text.trim()
        if (!t.startsWith("{")) return null
        return try { JSONObject(t) } catch (_: JSONException) { null }
    }
}
