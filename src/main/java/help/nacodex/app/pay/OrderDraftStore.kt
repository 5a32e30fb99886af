/*
 * Keeps payment drafts as one JSON array in a private SharedPreferences file and moves each draft
 * through its states with read-modify-write calls under a single lock. create builds a draft,
 * adopts any picked archive into app storage under the draft id, puts it first and evicts old
 * settled drafts past the cap. The mark functions all go through update, which stamps updatedAtMs
 * and rewrites the whole array. decode and encode carry rows this build cannot parse forward
 * untouched, and load parks a store that is not a JSON array at all. Archive files are deleted
 * through PendingZip as drafts are dropped, failed, submitted or discarded, and sweepPending
 * passes it the ids of value-holding drafts plus the current flow's file.
 */
package help.nacodex.app.pay

import android.content.Context
import android.net.Uri
import android.util.Log
import help.nacodex.app.data.Order
import help.nacodex.app.data.OrderStatus
import help.nacodex.app.data.PayCurrency
import help.nacodex.app.data.QuoteRequest
import help.nacodex.app.data.RepoSource
import help.nacodex.app.flow.PendingZip
import help.nacodex.app.net.NxJson
import org.json.JSONObject
import java.math.BigDecimal
import java.util.UUID

// Local store of payment drafts, kept in SharedPreferences. Every
// read-modify-write runs under the same lock.
object OrderDraftStore {
    private const val TAG = "NxDrafts"
    private val lock = Any()
    private const val FILE = "nx_drafts"
    private const val K_ITEMS = "items"
    /**
     * Key under which encode wraps a kept row that does not parse as a JSON object.
     */
    private const val K_KEEP = "raw"
    /**
     * Prefix for the key a wholly unreadable store is parked under; load appends the current time
     * in ms, so each set-aside gets a key of its own.
     */
    private const val K_UNREADABLE = "items_unreadable_"
    /**
     * Cap that evict applies in create; drafts that hold value are never dropped to meet it.
     */
    private const val MAX_ITEMS = 50

    // What the caller should do next with a draft in the given state. A SIGNED
    // draft is verified only when it carries a signature.
    enum class Next { DISCARD, VERIFY, SUBMIT, NONE }
    /**
     * The when covers every State without an else, so a new state will not compile until it is
     * mapped here. Example: SIGNED with a blank signature maps to DISCARD, the same as SIGNING.
     */
    fun nextFor(state: State, txSignature: String?): Next = when (state) {
        State.SIGNING -> Next.DISCARD
        State.SIGNED -> if (!txSignature.isNullOrBlank()) Next.VERIFY else Next.DISCARD
        State.CREDITED -> Next.SUBMIT
        State.SUBMITTED, State.FAILED, State.REFUSED -> Next.NONE
    }

    // States whose drafts must survive eviction. Eviction may only remove the rest.
    fun holdsValue(state: State): Boolean = when (state) {
        State.SIGNING, State.SIGNED, State.CREDITED, State.REFUSED -> true
        State.SUBMITTED, State.FAILED -> false
    }

    /**
     * Splits a newest-first list into kept and removed lists, both in their original order.
     * Example: 52 drafts with max 50 gives over = 2; walking from the oldest, a CREDITED draft is
     * skipped and the first two SUBMITTED or FAILED drafts are dropped. If fewer removable drafts
     * exist than over, the kept list stays above max.
     */
    fun evict(newestFirst: List<Draft>, max: Int): Pair<List<Draft>, List<Draft>> {
        var over = newestFirst.size - max
        if (over <= 0) return newestFirst to emptyList()
        val drop = HashSet<String>()
        // Oldest first — `newestFirst` is newest first, so the tail goes first.
        for (d in newestFirst.asReversed()) {
            if (over == 0) break
            if (!holdsValue(d.state)) {
                // Dropping goes by id, so every draft sharing a dropped id leaves together.
                drop.add(d.id)
                over--
            }
        }
        return newestFirst.filter { it.id !in drop } to
            newestFirst.filter { it.id in drop }
    }

    /**
     * When adoption succeeds, create stores a copy whose uri points at the adopted file rather
     * than the picked one.
     */
    data class Archive(
        val uri: String,
        val name: String,
        val files: Int,
        val unzippedBytes: Long,
        val notes: String,
        val prepLevel: String = "",
        val scanBlocked: Int = 0,
        val scanWarned: Int = 0,
        // Signed manifest text; null when none was recorded.
        val manifest: String? = null,
        // How `countedBytes` was counted; empty when unknown.
        val countRule: String = "",
        val countedBytes: Long = 0,
    )

    /**
     * toJson persists every field here, token included; fromJson rebuilds it only when the source
     * parses with a non-blank sha.
     */
    data class Repo(
        val source: RepoSource,
        val url: String,
        val sizeBytes: Long,
        val files: Int,
        val excluded: Int,
        val sizeTier: String,
        val verifyPath: String,
        val token: String,
        val notes: String,
    )

    /**
     * Names are persisted through name and read back with valueOf, so renaming a constant makes
     * older rows fail fromJson; decode then keeps them verbatim.
     */
    enum class State { SIGNING, SIGNED, CREDITED, SUBMITTED, FAILED, REFUSED }

    /**
     * Immutable; every change goes through copy inside an update transform, which then restamps
     * updatedAtMs.
     */
    data class Draft(
        val id: String,
        val demo: Boolean,
        val wallet: String,
        val title: String,
        val request: QuoteRequest,
        val intakeFormHash: String,
        val currency: PayCurrency,
        val amount: BigDecimal,
        val usd: BigDecimal,
        val credits: Long,
        val ratesAsOf: String,
        val txSignature: String?,
        val state: State,
        val failCode: String,
        val auditId: String?,
        val createdAtMs: Long,
        val updatedAtMs: Long,
        val archive: Archive? = null,
        val repo: Repo? = null,
        // 0 until the operator signs; older persisted drafts decode as 0.
        val signedAtMs: Long = 0,
        // Discount terms persisted with the draft; older persisted drafts
        // decode as "" / false.
        val discountCode: String = "",
        val free: Boolean = false,
    ) {
        /**
         * Derived on each read and never persisted.
         */
        val next: Next get() = nextFor(state, txSignature)

        // Local-only order shape so the launch list reads one source.
        fun asOrder(): Order = Order(
            id = id,
            // Every state but CREDITED shows as PAID.
            status = if (state == State.CREDITED) OrderStatus.AWAITING_CODE else OrderStatus.PAID,
            type = title, scope = emptyList(), depth = request.depth,
            fileCount = repo?.files ?: 0, sizeKb = request.sizeKb, costCr = credits,
            costUsd = usd, paidAmount = amount, paidCurrency = currency,
            txSignature = txSignature, submittedAtMs = createdAtMs,
            null, null, null, null, emptyList(), updatedAtMs,
            source = repo?.source,
        )
    }

    /**
     * Pairs parsed drafts with raw rows that could not be parsed, so each write puts those rows
     * back.
     */
    private class Loaded(val drafts: List<Draft>, val kept: List<String>)

    fun create(
        ctx: Context, wallet: String, title: String,
        request: QuoteRequest, intakeFormHash: String,
        currency: PayCurrency, amount: BigDecimal, usd: BigDecimal,
        credits: Long, ratesAsOf: String,
        archive: Archive? = null, repo: Repo? = null,
        discountCode: String = "", free: Boolean = false,
    ): Draft {
        val now = System.currentTimeMillis()
        /**
         * The local- prefix and random UUID make the id unique without a server round trip; the
         * same id names the adopted archive file.
         */
        val id = "local-${UUID.randomUUID()}"
        // Copy the picked archive into app storage under the draft id.
        val prepared = archive?.uri
            ?.let { PendingZip.fileOf(ctx, Uri.parse(it)) }
            ?.let { PendingZip.adopt(ctx, it, id) }
        /**
         * If there is no uri or adoption yields null, the archive is stored with its original
         * picked uri.
         */
        val d = Draft(id, demo = false, wallet, title, request, intakeFormHash,
            currency, amount, usd, credits, ratesAsOf, txSignature = null,
            // A free order has no payment to sign, so it starts CREDITED;
            // a paid order starts SIGNING and flips on signature.
            state = if (free) State.CREDITED else State.SIGNING,
            failCode = "",
            auditId = null, createdAtMs = now, updatedAtMs = now,
            archive = if (archive != null && prepared != null) archive.copy(uri = prepared.toString()) else archive,
            repo = repo,
            discountCode = discountCode, free = free)
        /**
         * Load, evict and write share one lock so concurrent create and update calls cannot lose
         * each other's rows.
         */
        synchronized(lock) {
            val loaded = load(ctx)
            // The new draft goes first to keep the list newest first. It starts SIGNING or
            // CREDITED, both value-holding, so evict never removes it.
            val (keep, removed) = evict(listOf(d) + loaded.drafts, MAX_ITEMS)
            // Evicted drafts lose their pending archive bytes.
            for (old in removed) PendingZip.delete(ctx, old.id)
            write(ctx, keep, loaded.kept)
        }
        return d
    }

    // The draft whose audit id matches, if any.
    fun forAudit(ctx: Context, auditId: String): Draft? = synchronized(lock) {
        read(ctx).firstOrNull { it.auditId == auditId }
    }

    fun get(ctx: Context, id: String): Draft? = synchronized(lock) {
        read(ctx).firstOrNull { it.id == id }
    }

    /**
     * The lock covers only the read; the filter runs outside it, and demo drafts are never
     * returned.
     */
    fun all(ctx: Context, wallet: String): List<Draft> = synchronized(lock) {
        read(ctx)
    }.filter { !it.demo && it.wallet == wallet }

    /**
     * SIGNING, SUBMITTED and FAILED drafts are left out of the launch list.
     */
    fun pendingOrders(ctx: Context, wallet: String): List<Order> =
        all(ctx, wallet).filter {
            it.state == State.SIGNED || it.state == State.CREDITED || it.state == State.REFUSED
        }.map { it.asOrder() }

    // Signed drafts that carry a signature to verify.
    fun awaitingVerify(ctx: Context, wallet: String): List<Draft> =
        all(ctx, wallet).filter { it.state == State.SIGNED && !it.txSignature.isNullOrBlank() }

    /**
     * Returns null and writes nothing when the id is absent. The draft keeps its index, so an
     * update never changes the newest-first order, and the timestamp is applied after f, so a
     * transform cannot set it.
     */
    fun update(ctx: Context, id: String, f: (Draft) -> Draft): Draft? =
        synchronized(lock) {
            val loaded = load(ctx)
            val list = loaded.drafts
            val i = list.indexOfFirst { it.id == id }
            if (i < 0) return@synchronized null
            val n = f(list[i]).copy(updatedAtMs = System.currentTimeMillis())
            write(ctx, list.toMutableList().also { it[i] = n }, loaded.kept)
            n
        }

    fun markSigned(ctx: Context, id: String, signature: String): Draft? = update(ctx, id, MarkSignedTransform(signature))
    fun markCredited(ctx: Context, id: String) = update(ctx, id, MarkCreditedTransform)
    /**
     * The result's state is checked, so archive bytes go only when the transform actually leaves
     * the draft FAILED.
     */
    fun markFailed(ctx: Context, id: String, code: String): Draft? =
        update(ctx, id, MarkFailedTransform(code))?.also {
            if (it.state == State.FAILED) PendingZip.delete(ctx, id)
        }
    fun markRefused(ctx: Context, id: String, code: String) =
        update(ctx, id, MarkRefusedTransform(code))
    /**
     * The delete runs after update returns, whether or not a draft with this id was found.
     */
    fun markSubmitted(ctx: Context, id: String, auditId: String): Draft? =
        update(ctx, id, MarkSubmittedTransform(auditId))
            .also { PendingZip.delete(ctx, id) }

    // Only a draft that never held a wallet signature may be discarded.
    fun discardUnsigned(ctx: Context, id: String) {
        synchronized(lock) {
            val loaded = load(ctx)
            val list = loaded.drafts
            val next = list.filterNot { it.id == id && it.state == State.SIGNING }
            if (next.size != list.size) {
                write(ctx, next, loaded.kept)
                PendingZip.delete(ctx, id)
            }
        }
    }

    /**
     * The store is read under the lock, but the sweep runs outside it. The flow's file name
     * without .zip is treated as an id, so the archive of a flow still in progress survives the
     * sweep.
     */
    fun sweepPending(ctx: Context, flowUri: Uri?) {
        val keep = synchronized(lock) { read(ctx) }
            .filter { holdsValue(it.state) }
            .map { it.id }
        val flowId = PendingZip.fileOf(ctx, flowUri)?.name?.removeSuffix(".zip")
        PendingZip.sweep(ctx, (keep + listOfNotNull(flowId)).toSet())
    }

    /**
     * unreadable is true only when the whole string fails to parse as a JSON array.
     */
    class Decoded(val drafts: List<Draft>, val kept: List<String>, val unreadable: Boolean)

    // A row this build cannot interpret is carried forward verbatim (see encode).
    fun decode(raw: String?): Decoded {
        if (raw == null) return Decoded(emptyList(), emptyList(), false)
        val arr = try { org.json.JSONArray(raw) }
            catch (e: Exception) { return Decoded(emptyList(), emptyList(), true) }
        val drafts = ArrayList<Draft>()
        val kept = ArrayList<String>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i)
            val d = o?.let { try { fromJson(it) } catch (e: Exception) { null } }
            if (d != null) drafts.add(d) else kept.add(o?.toString() ?: arr.opt(i)?.toString() ?: "null")
        }
        return Decoded(drafts, kept, false)
    }

    /**
     * Drafts are written first, then kept rows. A kept row that parses as an object goes back
     * unchanged; any other text is wrapped, so 5 becomes an object with raw set to 5, which
     * fromJson rejects for lacking a currency and later rounds keep unchanged.
     */
    fun encode(list: List<Draft>, kept: List<String>): String {
        val arr = org.json.JSONArray()
        list.forEach { arr.put(toJson(it)) }
        kept.forEach {
            arr.put(try { org.json.JSONObject(it) } catch (e: Exception) { org.json.JSONObject().put(K_KEEP, it) })
        }
        return arr.toString()
    }

    /**
     * Parking happens before the empty result is returned, so the next write cannot overwrite the
     * raw text. If commit reports failure, this throws instead of continuing.
     */
    private fun load(ctx: Context): Loaded {
        val prefs = ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        val raw = prefs.getString(K_ITEMS, null)
        val decoded = decode(raw)
        // An undecodable store is never overwritten in place: it is set aside
        // under its own key and the drafts slot cleared.
        if (decoded.unreadable && raw != null) {
            Log.w(TAG, "drafts unreadable; set aside")
            val parked = prefs.edit()
                .putString(K_UNREADABLE + System.currentTimeMillis(), raw)
                .remove(K_ITEMS)
                .commit()
            if (!parked) throw IllegalStateException("drafts unreadable and could not be set aside")
        }
        // A row that cannot be parsed is kept verbatim, and that fact is logged.
        if (decoded.kept.isNotEmpty()) Log.w(TAG, "drafts: ${decoded.kept.size} unreadable rows kept")
        return Loaded(decoded.drafts, decoded.kept)
    }

    private fun read(ctx: Context): List<Draft> = load(ctx).drafts

    // Committed synchronously rather than applied.
    private fun write(ctx: Context, list: List<Draft>, kept: List<String>) {
        ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putString(K_ITEMS, encode(list, kept)).commit()
    }

    /**
     * Amounts are stored as plain strings so BigDecimal values round-trip exactly. Absent
     * signature, audit id and manifest are written as empty strings, which fromJson turns back
     * into null through ifBlank, and an absent archive or repo is written as JSON null.
     */
    internal fun toJson(d: Draft): JSONObject = JSONObject()
            .put("id", d.id).put("demo", d.demo).put("wallet", d.wallet)
            .put("title", d.title).put("request", NxJson.quoteRequest(d.request))
            .put("hash", d.intakeFormHash)
            .put("currency", d.currency.key).put("amount", d.amount.toPlainString())
            .put("usd", d.usd.toPlainString()).put("credits", d.credits)
            .put("rates", d.ratesAsOf)
            .put("tx", d.txSignature ?: "").put("state", d.state.name)
            .put("fail", d.failCode).put("audit", d.auditId ?: "")
            .put("created", d.createdAtMs).put("updated", d.updatedAtMs)
            .put("signed", d.signedAtMs)
            .put("discount_code", d.discountCode).put("free", d.free)
            .put("archive", d.archive?.let {
                JSONObject().put("uri", it.uri).put("name", it.name)
                    .put("files", it.files).put("bytes", it.unzippedBytes)
                    .put("notes", it.notes).put("prep", it.prepLevel)
                    .put("blocked", it.scanBlocked).put("warned", it.scanWarned)
                    .put("manifest", it.manifest ?: "")
                    .put("count_rule", it.countRule).put("counted", it.countedBytes)
            } ?: JSONObject.NULL)
            .put("repo", d.repo?.let {
                // The repo type is always written as github.
                JSONObject().put("type", "github")
                    .put("owner", it.source.owner).put("name", it.source.name)
                    .put("sha", it.source.sha).put("ref", it.source.ref)
                    .put("url", it.url).put("bytes", it.sizeBytes)
                    .put("private", it.source.isPrivate).put("files", it.files)
                    .put("excluded", it.excluded).put("tier", it.sizeTier)
                    .put("path", it.verifyPath).put("token", it.token)
                    .put("notes", it.notes)
            } ?: JSONObject.NULL)

    /**
     * Returns null, so decode keeps the row verbatim, when currency, state or request cannot be
     * read; other fields fall back to defaults.
     */
    internal fun fromJson(o: JSONObject): Draft? {
        val currency = PayCurrency.of(o.optString("currency")) ?: return null
        val state = try { State.valueOf(o.optString("state")) } catch (e: IllegalArgumentException) { return null }
        val request = o.optJSONObject("request")?.let(NxJson::quoteRequestFrom) ?: return null
        val archiveObj = o.optJSONObject("archive")
        val repoObj = o.optJSONObject("repo")
        val repoSource = repoObj?.let(NxJson::repoSource)
        // A repo row without a readable source and pinned sha is rejected.
        if (repoObj != null && (repoSource == null || repoSource.sha.isBlank())) return null
        return Draft(
            id = o.optString("id"), demo = o.optBoolean("demo", false),
            wallet = o.optString("wallet"), title = o.optString("title"),
            request = request, intakeFormHash = o.optString("hash"),
            currency = currency,
            amount = o.optString("amount", "0").toBigDecimalOrNull() ?: java.math.BigDecimal.ZERO,
            usd = o.optString("usd", "0").toBigDecimalOrNull() ?: java.math.BigDecimal.ZERO,
            credits = o.optLong("credits", 0), ratesAsOf = o.optString("rates"),
            txSignature = o.optString("tx").ifBlank { null }, state = state,
            failCode = o.optString("fail"), auditId = o.optString("audit").ifBlank { null },
            createdAtMs = o.optLong("created"), updatedAtMs = o.optLong("updated"),
            signedAtMs = o.optLong("signed", 0),
            discountCode = o.optString("discount_code", ""),
            free = o.optBoolean("free", false),
            archive = archiveObj?.let {
                Archive(it.optString("uri"), it.optString("name"),
                    it.optInt("files"), it.optLong("bytes"),
                    it.optString("notes"), it.optString("prep"),
                    it.optInt("blocked", 0), it.optInt("warned", 0),
                    manifest = it.optString("manifest").ifBlank { null },
                    countRule = it.optString("count_rule", ""),
                    countedBytes = it.optLong("counted", 0))
            },
            repo = if (repoObj == null || repoSource == null) null else Repo(
                source = repoSource,
                url = repoObj.optString("url").ifBlank { repoSource.browserUrl },
                sizeBytes = repoObj.optLong("bytes"), files = repoObj.optInt("files"),
                excluded = repoObj.optInt("excluded"), sizeTier = repoObj.optString("tier"),
                verifyPath = repoObj.optString("path").ifBlank { ".nacodex-verify" },
                token = repoObj.optString("token"), notes = repoObj.optString("notes"),
            ))
    }
}
