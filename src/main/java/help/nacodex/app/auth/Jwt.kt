/*
 * Turns a JWT's exp claim into an expiry instant, falling back to now plus DEFAULT_LIFE_MS for
 * malformed tokens.
 */
package help.nacodex.app.auth

import java.util.Base64

import org.json.JSONObject

internal object Jwt {

    /** Fallback lifetime (7 days) used when `exp` is missing or unreadable. */
    const val DEFAULT_LIFE_MS = 7L * 24 * 60 * 60 * 1000

    /** Reads the `exp` claim (seconds since epoch) as epoch milliseconds; decoding only. */
    fun expiryMs(token: String, nowMs: Long = System.currentTimeMillis()): Long = try {
        val parts = token.split('.')
        if (parts.size < 2) nowMs + DEFAULT_LIFE_MS
        else {
            val payload = String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8)
            // optLong gives 0 for a missing or non-numeric exp, which takes the fallback; exp 2
            // becomes 2000.
            val exp = JSONObject(payload).optLong("exp", 0)
            if (exp > 0) exp * 1000 else nowMs + DEFAULT_LIFE_MS
        }
    } catch (e: Exception) {
        nowMs + DEFAULT_LIFE_MS
    }
}
