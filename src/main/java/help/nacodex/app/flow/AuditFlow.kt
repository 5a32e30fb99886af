package help.nacodex.app.flow

import android.content.Context
import help.nacodex.app.catalog.AuditCatalog
import help.nacodex.app.catalog.AuditSelection
import help.nacodex.app.data.PayCurrency
import help.nacodex.app.data.Quote
import help.nacodex.app.data.RepoQuote
import help.nacodex.app.data.RepoSource
import help.nacodex.app.net.NxJson
import help.nacodex.app.pay.OrderDraftStore
import help.nacodex.app.prep.PrepLevel
import help.nacodex.app.prep.PrepReport
import org.json.JSONArray
import org.json.JSONObject

/**
 * The audit order drafted from the wizard steps. Process-shared so it survives
 * navigating between steps. [generation] increments on [reset].
 */
object AuditFlow {
    var generation: Long = 0
        private set

    fun reset(ctx: Context) {
        generation++
        // Release the private copy of the picked ZIP.
        PendingZip.deleteUri(ctx, zipUri)
        level = PrepLevel.L1
        zipUri = null; zipName = ""; zipBytes = -1; unzippedBytes = 0; fileCount = 0
        androidDetected = false; scanOk = false; report = null; manifestJson = null
        countRule = ""; countedBytes = 0; countedAndroid = false; scanWarned = 0; scanBlocked = 0
        areas = emptySet(); depthId = "medium"; notes = ""; currency = PayCurrency.USDC; quote = null; draftId = null
        source = Source.ZIP; repoInput = ""; repo = null; repoVerified = false
        save(ctx)
    }

    var level: PrepLevel = PrepLevel.L1
    var zipUri: android.net.Uri? = null
    var zipName: String = ""
    var zipBytes: Long = -1L
    var unzippedBytes: Long = 0L
    var fileCount: Int = 0
    var androidDetected: Boolean = false
    var scanOk: Boolean = false
    var report: PrepReport? = null
    var manifestJson: String? = null
    /** The counted-scope basis the report covers. */
    var countRule: String = ""
    var countedBytes: Long = 0L
    var countedAndroid: Boolean = false
    var scanWarned: Int = 0
    var scanBlocked: Int = 0

    var areas: Set<String> = emptySet()
    var depthId: String = "medium"
    var notes: String = ""
    var currency: PayCurrency = PayCurrency.USDC
    var quote: Quote? = null
    var draftId: String? = null

    /** Where the source came from: an uploaded ZIP, a public repo or a private repo. */
    var source: Source = Source.ZIP
    /** The raw text the user typed, kept so the field redraws verbatim. */
    var repoInput: String = ""
    var repo: RepoQuote? = null
    /** True once the repo was verified. Credit is kept across a re-resolve only when
     *  owner, name and verify token stay the same. */
    var repoVerified: Boolean = false

    /** True for either repo audit mode (public or private). */
    val isRepo get() = source == Source.GITHUB || source == Source.GITHUB_PRIVATE
    /** True for a private repo source. */
    val isPrivateRepo get() = source == Source.GITHUB_PRIVATE

    /** The resolved selection the Quote/Commit calls take. With a repo source the
     *  basis is the resolved repo (bytes + android signal); with a ZIP the counted
     *  basis carries (or unzipped fallback). An empty selection falls back to every
     *  code area of the catalog. */
    fun selection(catalog: AuditCatalog): AuditSelection {
        val chosen = areas.ifEmpty { catalog.codeAreaIds.toSet() }
        val r = repo
        if (isRepo && r != null) {
            return AuditSelection(chosen, depthId, r.sizeBytes, r.androidDetected)
        }
        return if (countRule.isNotEmpty()) {
            AuditSelection(chosen, depthId, countedBytes, countedAndroid)
        } else {
            AuditSelection(chosen, depthId, unzippedBytes, androidDetected)
        }
    }

    /** Switch the source; a resolved repo of the other kind and the quote are dropped. */
    fun setSource(ctx: Context, s: Source) {
        if (source == s) return
        source = s
        if (repo != null && repo?.source?.isPrivate != (s == Source.GITHUB_PRIVATE)) {
            repo = null
            repoVerified = false
        }
        quote = null
        save(ctx)
    }

    /** Adopt a freshly resolved repo source; verify credit is kept only when the new
     *  resolution has the same owner, name and verify token as the previous one.
     *  A private source is always credited. */
    fun setRepo(ctx: Context, input: String, r: RepoQuote) {
        val s = repo
        val sameCommit = s != null &&
            s.source.owner.equals(r.source.owner, ignoreCase = true) &&
            s.source.name.equals(r.source.name, ignoreCase = true) &&
            s.verifyToken == r.verifyToken
        repoInput = input
        repo = r
        repoVerified = r.source.isPrivate || (sameCommit && repoVerified)
        source = if (r.source.isPrivate) Source.GITHUB_PRIVATE else Source.GITHUB
        quote = null
        save(ctx)
    }

    /** Drop the resolved repo (editing the URL). Verification is gone with it. */
    fun clearRepo(ctx: Context, input: String) {
        repoInput = input
        if (repo != null || repoVerified) { repo = null; repoVerified = false; quote = null; save(ctx); return }
        save(ctx)
    }

    /** Record verification; it only counts while a repo is resolved. */
    fun setRepoVerified(ctx: Context, verified: Boolean) {
        repoVerified = verified && repo != null
        save(ctx)
    }

    /** A repo source as recorded on the draft — only once it is verified. */
    fun repoForDraft(): OrderDraftStore.Repo? {
        val r = repo ?: return null
        if (!isRepo || !repoVerified) return null
        return OrderDraftStore.Repo(
            r.source,
            r.url,
            r.sizeBytes,
            r.fileCount,
            r.excludedCount,
            r.sizeTier,
            r.verifyPath,
            r.verifyToken,
            notes,
        )
    }

    fun setSelection(ctx: Context, s: AuditSelection) {
        areas = s.areas; depthId = s.depthId
        save(ctx)
    }

    fun setScan(ctx: Context, r: PrepReport) {
        report = r
        unzippedBytes = r.totalUnzippedBytes
        fileCount = r.fileCount
        androidDetected = r.androidDetected
        countRule = r.countRule
        countedBytes = r.countedBytes
        countedAndroid = r.countedAndroid
        scanOk = r.canUpload
        scanWarned = r.warns.size
        scanBlocked = r.blocks.size
        manifestJson = NxJson.manifest(r.manifest)
        quote = null
        save(ctx)
    }

    /** Record a freshly picked ZIP and invalidate the derived scan and quote state,
     *  then persist. */
    fun setZip(ctx: Context, uri: android.net.Uri, name: String, bytes: Long) {
        // Release the previous pick's copy before the reference is replaced.
        if (zipUri != uri) PendingZip.deleteUri(ctx, zipUri)
        source = Source.ZIP
        zipUri = uri; zipName = name; zipBytes = bytes
        report = null; scanOk = false
        unzippedBytes = 0; fileCount = 0; androidDetected = false; quote = null
        countRule = ""; countedBytes = 0; countedAndroid = false
        save(ctx)
    }

    private const val FILE = "nx_audit_flow"
    private const val STATE_KEY = "state"

    /**
     * Persist the flow state to shared preferences; [sync] commits instead of applying.
     */
    fun save(ctx: Context, sync: Boolean = false) {
        val o = JSONObject()
            .put("level", level.name)
            .put("zip", zipUri?.toString().orEmpty())
            .put("zipName", zipName)
            .put("zipBytes", zipBytes)
            .put("unzipped", unzippedBytes)
            .put("files", fileCount)
            .put("android", androidDetected)
            .put("countRule", countRule)
            .put("counted", countedBytes)
            .put("countedAndroid", countedAndroid)
            .put("scanOk", scanOk)
            .put("warned", scanWarned)
            .put("blocked", scanBlocked)
            .put("manifest", manifestJson ?: "")
            .put("areas", JSONArray(areas.toList()))
            .put("depth", depthId)
            .put("notes", notes)
            .put("currency", currency.key)
            .put("draft", draftId.orEmpty())
            .put("source", source.wire)
            .put("repoInput", repoInput)
            .put("repoVerified", repoVerified)
            .put("repo", repo?.let { r ->
                JSONObject().put("owner", r.source.owner).put("name", r.source.name)
                    .put("sha", r.source.sha).put("ref", r.source.ref).put("url", r.url)
                    .put("bytes", r.sizeBytes).put("files", r.fileCount)
                    .put("excluded", r.excludedCount).put("tier", r.sizeTier)
                    .put("path", r.verifyPath).put("token", r.verifyToken)
                    .put("android", r.androidDetected)
                    .put("private", r.source.isPrivate)
            } ?: JSONObject.NULL)
        val e = ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putString(STATE_KEY, o.toString())
        if (sync) e.commit() else e.apply()
    }

    /** The ZIP URI held in memory, or else the one from the persisted state,
     *  without rehydrating the whole flow. */
    fun savedZipUri(ctx: Context): android.net.Uri? {
        if (zipUri != null) return zipUri
        val raw = ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getString(STATE_KEY, null) ?: return null
        return runCatching { JSONObject(raw).optString("zip") }
            .getOrNull()?.takeIf { it.isNotBlank() }
            ?.let { android.net.Uri.parse(it) }
    }

    /** Rehydrate from disk when no zip, draft or repo is held in memory
     *  (process death between steps). */
    fun restore(ctx: Context) {
        if (zipUri != null || draftId != null || repo != null) return
        val raw = ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getString(STATE_KEY, null) ?: return
        try {
            val o = JSONObject(raw)
            level = PrepLevel.of(o.optString("level")) ?: PrepLevel.L1
            o.optString("zip").takeIf { it.isNotBlank() }?.let { zipUri = android.net.Uri.parse(it) }
            zipName = o.optString("zipName"); zipBytes = o.optLong("zipBytes", -1)
            unzippedBytes = o.optLong("unzipped", 0); fileCount = o.optInt("files", 0)
            androidDetected = o.optBoolean("android", false)
            countRule = o.optString("countRule"); countedBytes = o.optLong("counted", 0)
            countedAndroid = o.optBoolean("countedAndroid", false)
            scanOk = o.optBoolean("scanOk", false)
            scanWarned = o.optInt("warned", 0); scanBlocked = o.optInt("blocked", 0)
            manifestJson = o.optString("manifest").ifBlank { null }
            val a = o.optJSONArray("areas")
            areas = if (a == null) emptySet() else (0 until a.length()).mapNotNull { a.optString(it).takeIf(String::isNotBlank) }.toSet()
            depthId = o.optString("depth").ifBlank { "medium" }
            notes = o.optString("notes")
            currency = PayCurrency.of(o.optString("currency")) ?: PayCurrency.USDC
            draftId = o.optString("draft").ifBlank { null }
            source = Source.values().firstOrNull { it.wire == o.optString("source") } ?: Source.ZIP
            repoInput = o.optString("repoInput")
            repo = o.optJSONObject("repo")?.let { ro ->
                val owner = ro.optString("owner"); val n = ro.optString("name")
                val sha = ro.optString("sha")
                val src = RepoSource.of("", owner, n, sha, ro.optString("ref"),
                    ro.optBoolean("private", false)) ?: return@let null
                if (src.sha.isBlank()) return@let null
                // A public source needs its verify token; a private one may lack it.
                val token = ro.optString("token")
                if (token.isBlank() && !src.isPrivate) return@let null
                RepoQuote(
                    src, ro.optString("url").ifBlank { src.browserUrl },
                    ro.optLong("bytes", 0), ro.optInt("files", 0),
                    ro.optInt("excluded", 0), ro.optString("tier"),
                    null, ro.optString("path").ifBlank { ".nacodex-verify" },
                    token, ro.optBoolean("android", false))
            }
            // Verify credit needs the source it was earned on; an orphaned true is discarded.
            repoVerified = repo != null && o.optBoolean("repoVerified", false)
        } catch (_: Exception) { /* unreadable state is ignored */ }
    }

    /** Where the audited source comes from, with its persisted wire value. */
    enum class Source(val wire: String) {
        /** An uploaded ZIP archive. */
        ZIP("zip"),
        /** A public GitHub repository. */
        GITHUB("github"),
        /** A private GitHub repository. */
        GITHUB_PRIVATE("github_private"),
    }
}
