/*
 * Sends JSON-RPC 2.0 requests to a Solana endpoint over HTTP POST and unpacks the replies. Each
 * public suspend method builds its own params array, passes it to `call`, and reads fields from
 * the returned result. `call` runs on the IO dispatcher, turns a reply's "error" member into
 * `RpcError`, and returns the raw "result" value. Only IOExceptions are retried, and every public
 * method asks for retries.
 */
package help.nacodex.app.pay

import help.nacodex.app.net.NxApi
import java.io.IOException
import java.math.BigInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Minimal public-Solana JSON-RPC client. OkHttp + org.json. */
class SolanaRpc(
    private val url: String = PayConfig.RPC_URL,
    private val client: OkHttpClient = NxApi.sharedClient,
) {

    /**
     * Holds the code and message from a reply's "error" object; `call` throws it without retrying.
     */
    class RpcError(val code: Int, message: String) : Exception(message)

    /** Resolved token account for an owner/mint. */
    data class TokenAccount(val address: String, val program: String, val amountRaw: BigInteger)

    suspend fun latestBlockhash(): String {
        /**
         * The result is an object whose "value" holds the blockhash, read at finalized commitment.
         */
        val res = call("getLatestBlockhash", JSONArray().put(JSONObject().put("commitment", "finalized")), true) as JSONObject
        return res.getJSONObject("value").getString("blockhash")
    }

    suspend fun balanceLamports(owner: String): Long {
        // "value" is the owner's balance in lamports, read at confirmed commitment.
        val res = call("getBalance", JSONArray().put(owner).put(JSONObject().put("commitment", "confirmed")), true) as JSONObject
        return res.getLong("value")
    }

    /** Returns the largest token account for `owner`+`mint`, or null if none. */
    suspend fun tokenAccount(owner: String, mint: String): TokenAccount? {
        // With jsonParsed encoding the balance appears as a decimal string under
        // data.parsed.info.tokenAmount.amount.
        val res = call(
            "getTokenAccountsByOwner",
            JSONArray()
                .put(owner)
                .put(JSONObject().put("mint", mint))
                .put(JSONObject().put("encoding", "jsonParsed").put("commitment", "confirmed")),
            true,
        ) as JSONObject
        val arr = res.getJSONArray("value")
        var best: TokenAccount? = null
        for (i in 0 until arr.length()) {
            val v = arr.optJSONObject(i) ?: continue
            val account = v.optJSONObject("account") ?: continue
            val info = account.optJSONObject("data")?.optJSONObject("parsed")?.optJSONObject("info")
            // A missing amount counts as "0", and an unparsable one becomes zero below.
            val amt = info?.optJSONObject("tokenAmount")?.optString("amount", "0") ?: "0"
            val candidate = TokenAccount(
                address = v.getString("pubkey"),
                program = account.optString("owner"),
                amountRaw = amt.toBigIntegerOrNull() ?: BigInteger.ZERO,
            )
            // Strict greater-than keeps the first of equal balances: amounts 5, 9, 9 pick the
            // first 9. An empty array leaves null.
            if (best == null || candidate.amountRaw > best.amountRaw) best = candidate
        }
        return best
    }

    /** True if the cluster has a status entry for the signature. */
    suspend fun signatureKnown(signature: String): Boolean {
        val res = call(
            "getSignatureStatuses",
            JSONArray().put(JSONArray().put(signature)).put(JSONObject().put("searchTransactionHistory", true)),
            true,
        ) as JSONObject
        val arr = res.getJSONArray("value")
        // The array has one entry per requested signature, null when unknown, so a known signature
        // needs a non-null first entry.
        return arr.length() > 0 && !arr.isNull(0)
    }

    /** Broadcasts the signed tx and returns the RPC result. */
    suspend fun sendTransaction(signedTxBase64: String): String {
        val res = call(
            "sendTransaction",
            JSONArray().put(signedTxBase64).put(JSONObject().put("encoding", "base64").put("preflightCommitment", "confirmed")),
            true,
        )
        // The result is expected to be a string; any other type fails this cast.
        return res as String
    }

    /**
     * The request body is built once and reused on every attempt.
     */
    private suspend fun call(method: String, params: JSONArray, retry: Boolean): Any = withContext(Dispatchers.IO) {
        val body = JSONObject().put("jsonrpc", "2.0").put("id", 1).put("method", method).put("params", params)
            .toString().toRequestBody(NxApi.JSON)
        var attempt = 0
        while (true) {
            attempt++
            try {
                client.newCall(Request.Builder().url(url).post(body).build()).execute().use { resp ->
                    val text = resp.body?.string() ?: ""
                    // A failed HTTP status with a JSON-looking body is still parsed, so an RPC
                    // error inside it surfaces as `RpcError`.
                    if (!resp.isSuccessful && !text.trim().startsWith("{")) {
                        throw IOException("HTTP ${resp.code}")
                    }
                    val json = JSONObject(text)
                    json.optJSONObject("error")?.let { err ->
                        throw RpcError(err.optInt("code"), err.optString("message"))
                    }
                    // `get` throws if the reply has no "result" member.
                    return@withContext json.get("result")
                }
            } catch (e: IOException) {
                when {
                    // The wait grows linearly: 1500 ms after the first failure, 3000 ms after the
                    // second, and the third failure is rethrown.
                    !retry || attempt >= MAX_ATTEMPTS -> throw e
                    else -> delay(RETRY_DELAY_MS * attempt)
                }
            }
        }
    }

    private companion object {
        const val MAX_ATTEMPTS = 3
        const val RETRY_DELAY_MS = 1500L
    }
}
