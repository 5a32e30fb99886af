// Stands in for the Solana JSON-RPC node https://api.mainnet-beta.solana.com that pay/SolanaRpc.kt calls:
// getLatestBlockhash, getBalance, getTokenAccountsByOwner, getSignatureStatuses and sendTransaction.
// sendTransaction decodes the legacy transaction pay/SolanaTx.kt builds, checks the payer's ed25519
// signature and applies the system transfer or SPL TransferChecked to the balances kept here.
// Settings: balances (owner:SOL|USDC|SKR|<mint>:base units, ...), default_lamports and default_token_raw
// (for accounts not named there), skr_program, finalize_ms (a landed transaction stays "confirmed" that long).
package help.nacodex.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.Base64

/**
 * Answers Solana JSON-RPC calls from in-memory balances, token accounts and landed transactions,
 * all under one lock; unlike a real node, every request advances the slot by one, and
 * sendTransaction applies a transfer at once instead of forwarding it to the cluster.
 */
class SolanaStub(private val s: StubSettings) {
    /** A landed transfer: [to] is the receiving wallet (the owner of the destination token account). */
    class Tx(val sig: String, val payer: String, val to: String, val mint: String?, val amount: BigInteger, val atMs: Long, val slot: Long)

    class TokenAccount(val address: String, val owner: String, val mint: String, val program: String, var amount: BigInteger)

    private val lamports = HashMap<String, Long>()
    private val tokens = LinkedHashMap<String, TokenAccount>()
    private val txs = HashMap<String, Tx>()
    private val blockhashes = ArrayDeque<String>()
    private var slot = 300_000_000L
    private val rnd = SecureRandom()

    init {
        for (e in s.list("balances")) {
            val (owner, what, amount) = e.split(':').map { it.trim() }
            if (what.equals("SOL", true)) lamports[owner] = amount.toLong()
            else account(owner, mintOf(what), BigInteger(amount))
        }
    }

    private fun mintOf(what: String) = when (what.uppercase()) { "USDC" -> s.usdcMint; "SKR" -> s.skrMint; else -> what }

    private fun programOf(mint: String) = if (mint == s.skrMint) s.str("skr_program", TOKEN_2022) else TOKEN

    /**
     * An owner never seen before gets default_lamports here, where a node reports 0 for an unknown
     * account.
     */
    @Synchronized fun lamports(owner: String): Long = lamports.getOrPut(owner) { s.long("default_lamports", 2_000_000_000) }

    /** The owner's token account for [mint] (made on first sight with default_token_raw). */
    @Synchronized fun account(owner: String, mint: String, start: BigInteger? = null): TokenAccount {
        // The address is a hash of owner and mint, not the associated token address a node would
        // derive.
        val address = b58(sha256("$owner/$mint/token-account".toByteArray()))
        return tokens.getOrPut(address) {
            TokenAccount(address, owner, mint, programOf(mint), start ?: BigInteger.valueOf(s.long("default_token_raw", 50_000_000)))
        }
    }

    @Synchronized fun tx(sig: String): Tx? = txs[sig]

    fun finalized(t: Tx): Boolean = nowMs() - t.atMs >= s.long("finalize_ms", 0)

    @Synchronized
    fun handle(r: Req): Resp {
        val q = try { JSONObject(r.text) } catch (e: Exception) { return rpcError(null, -32700, "Parse error") }
        val id = q.opt("id")
        val p = q.optJSONArray("params") ?: JSONArray()
        slot++
        val result: Any = try {
            when (q.optString("method")) {
                "getLatestBlockhash" -> {
                    // The blockhash is random bytes, and sendTransaction accepts only the newest
                    // 150 handed out.
                    val h = b58(ByteArray(32).also { rnd.nextBytes(it) })
                    blockhashes.addLast(h); if (blockhashes.size > 150) blockhashes.removeFirst()
                    ctx(JSONObject().put("blockhash", h).put("lastValidBlockHeight", slot + 150))
                }
                "getBalance" -> ctx(lamports(p.getString(0)))
                "getTokenAccountsByOwner" -> {
                    // Only a mint filter is taken here, while a node also accepts a programId
                    // filter; a missing USDC or SKR account is made on the spot, where a node
                    // would list none.
                    val mint = p.getJSONObject(1).optString("mint").ifBlank { throw RpcFail(-32602, "Invalid params: mint filter required") }
                    val owner = p.getString(0)
                    val found = tokens.values.filter { it.owner == owner && it.mint == mint }
                        .ifEmpty { if (mint == s.usdcMint || mint == s.skrMint) listOf(account(owner, mint)) else emptyList() }
                    ctx(JSONArray(found.map(::accountJson)))
                }
                "getSignatureStatuses" -> ctx(JSONArray(strings(p.getJSONArray(0)).map { sig ->
                    txs[sig]?.let {
                        JSONObject().put("slot", it.slot).put("confirmations", JSONObject.NULL).put("err", JSONObject.NULL)
                            .put("confirmationStatus", if (finalized(it)) "finalized" else "confirmed")
                    } ?: JSONObject.NULL
                }))
                "sendTransaction" -> send(Base64.getDecoder().decode(p.getString(0)))
                else -> throw RpcFail(-32601, "Method not found")
            }
        } catch (e: RpcFail) {
            return rpcError(id, e.code, e.message ?: "")
        } catch (e: Exception) {
            return rpcError(id, -32602, "Invalid params: ${e.javaClass.simpleName}")
        }
        return json(JSONObject().put("jsonrpc", "2.0").put("id", id).put("result", result))
    }

    private fun ctx(value: Any) = JSONObject().put("context", JSONObject().put("slot", slot)).put("value", value)

    private fun accountJson(a: TokenAccount) = JSONObject().put("pubkey", a.address).put("account", JSONObject()
        .put("owner", a.program).put("lamports", 2_039_280).put("executable", false).put("space", 165)
        .put("data", JSONObject().put("program", "spl-token").put("parsed", JSONObject().put("type", "account")
            .put("info", JSONObject().put("mint", a.mint).put("owner", a.owner).put("tokenAmount", JSONObject()
                .put("amount", a.amount.toString()).put("decimals", 6).put("uiAmountString", a.amount.toBigDecimal(6).toPlainString()))))))

    private class RpcFail(val code: Int, message: String) : Exception(message)

    private fun rpcError(id: Any?, code: Int, msg: String) =
        json(JSONObject().put("jsonrpc", "2.0").put("id", id ?: JSONObject.NULL).put("error", JSONObject().put("code", code).put("message", msg)))

    /** Decodes, checks and applies a legacy transaction; returns its signature. */
    private fun send(tx: ByteArray): String {
        val b = ByteBuffer.wrap(tx).order(ByteOrder.LITTLE_ENDIAN)
        val nSig = shortvec(b)
        if (nSig < 1) throw RpcFail(-32602, "invalid transaction: no signatures")
        val sigs = List(nSig) { ByteArray(64).also { b.get(it) } }
        val message = tx.copyOfRange(b.position(), tx.size)
        val signers = b.get().toInt()
        b.get(); b.get() // readonly counts
        val keys = List(shortvec(b)) { ByteArray(32).also { b.get(it) } }.map(::b58)
        val blockhash = b58(ByteArray(32).also { b.get(it) })
        if (signers != nSig || keys.size < signers) throw RpcFail(-32602, "invalid transaction: signer count")
        for (i in 0 until signers) if (!ed25519Ok(unb58(keys[i]), message, sigs[i]))
            throw RpcFail(-32003, "Transaction signature verification failure")
        val sig = b58(sigs[0])
        if (txs.containsKey(sig)) throw RpcFail(-32002, "Transaction simulation failed: This transaction has already been processed")
        if (blockhash !in blockhashes) throw RpcFail(-32002, "Transaction simulation failed: Blockhash not found")
        val payer = keys[0]
        val effects = ArrayList<() -> Unit>()
        var fee = FEE
        var record: Tx? = null
        repeat(shortvec(b)) {
            val program = keys[b.get().toInt() and 0xff]
            val acc = List(shortvec(b)) { keys[b.get().toInt() and 0xff] }
            val data = ByteArray(shortvec(b)).also { b.get(it) }
            val d = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
            // Only a legacy message holding System transfers and SPL TransferChecked at 6 decimals
            // is run; a node runs any program.
            when {
                program == SYSTEM && data.size == 12 && d.getInt(0) == 2 -> {
                    val amount = d.getLong(4)
                    if (keys.indexOf(acc[0]) >= signers) throw RpcFail(-32002, "Transaction simulation failed: missing signature for ${acc[0]}")
                    if (lamports(acc[0]) < amount + fee) throw RpcFail(-32002, "Transaction simulation failed: Attempt to debit an account but found insufficient funds")
                    fee += amount
                    effects += { lamports[acc[0]] = lamports(acc[0]) - amount; lamports[acc[1]] = lamports(acc[1]) + amount }
                    record = Tx(sig, payer, acc[1], null, BigInteger.valueOf(amount), nowMs(), slot)
                }
                (program == TOKEN || program == TOKEN_2022) && data.size == 10 && data[0].toInt() == 12 -> {
                    val amount = BigInteger(java.lang.Long.toUnsignedString(d.getLong(1)))
                    val (src, mint, dst, owner) = acc
                    val from = tokens[src] ?: throw RpcFail(-32002, "Transaction simulation failed: invalid account data for instruction")
                    val to = tokens[dst] ?: throw RpcFail(-32002, "Transaction simulation failed: invalid account data for instruction")
                    if (from.owner != owner || keys.indexOf(owner) >= signers) throw RpcFail(-32002, "Transaction simulation failed: owner does not match")
                    if (from.mint != mint || to.mint != mint || from.program != program || to.program != program || data[9].toInt() != 6)
                        throw RpcFail(-32002, "Transaction simulation failed: mint or decimals mismatch")
                    if (from.amount < amount) throw RpcFail(-32002, "Transaction simulation failed: insufficient funds")
                    effects += { from.amount -= amount; to.amount += amount }
                    record = Tx(sig, payer, to.owner, mint, amount, nowMs(), slot)
                }
                else -> throw RpcFail(-32002, "Transaction simulation failed: unsupported instruction")
            }
        }
        if (lamports(payer) < fee) throw RpcFail(-32002, "Transaction simulation failed: insufficient funds for fee")
        // A flat 5000 lamports is charged per transaction, while a node charges its base fee per
        // signature.
        lamports[payer] = lamports(payer) - FEE
        effects.forEach { it() }
        txs[sig] = record ?: throw RpcFail(-32602, "invalid transaction: no instruction")
        return sig
    }

    private fun shortvec(b: ByteBuffer): Int {
        var v = 0
        var shift = 0
        while (true) { val x = b.get().toInt() and 0xff; v = v or ((x and 0x7f) shl shift); if (x and 0x80 == 0) return v; shift += 7 }
    }

    companion object {
        const val SYSTEM = "11111111111111111111111111111111"
        const val TOKEN = "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA"
        const val TOKEN_2022 = "TokenzQdBNbLqP5VEhdkAS6EPFLC1PHnBqCXEpPxuEb"
        const val FEE = 5_000L
    }
}
