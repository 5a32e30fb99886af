/*
 * Implements ServiceGateway against the HTTP backend: every method builds a JSON body or a query
 * string, sends it through the shared NxApi instance, and maps the ApiResult it gets back. An Err
 * reply is passed on unchanged. An Ok reply is parsed by the NxJson, GithubJson or
 * AdminHistoryJson helpers inside a try, and any exception there becomes ApiError.parse with that
 * exception's simple class name. Two pieces of state persist between calls: a per-instance
 * pricing-matrix cache with a five-minute lifetime, and a process-wide deadline that suppresses
 * repeated not-available probes of the contribution list. Some calls chain others: paymentTerms
 * reads pricingMatrix first, report reads the order before its text, and adminAutopilotPause
 * re-reads the autopilot status.
 */
package help.nacodex.app.net

import android.content.Context
import android.os.SystemClock
import help.nacodex.app.auth.Jwt
import help.nacodex.app.auth.SessionStore
import help.nacodex.app.data.AdminContribution
import help.nacodex.app.data.AdminContributionDetail
import help.nacodex.app.data.AdminHistoryContribution
import help.nacodex.app.data.AdminHistoryOrder
import help.nacodex.app.data.AdminPage
import help.nacodex.app.data.AdminReward
import help.nacodex.app.data.AdminSignin
import help.nacodex.app.data.AdminUserRow
import help.nacodex.app.data.AuditResult
import help.nacodex.app.data.AutopilotStatus
import help.nacodex.app.data.Contribution
import help.nacodex.app.data.ContributionDraft
import help.nacodex.app.data.ContributionReceipt
import help.nacodex.app.data.ContributionStatus
import help.nacodex.app.data.GithubConfirmed
import help.nacodex.app.data.GithubConnect
import help.nacodex.app.data.GithubStatus
import help.nacodex.app.data.IndexStats
import help.nacodex.app.data.NacodexRewards
import help.nacodex.app.data.Order
import help.nacodex.app.data.OrderStatus
import help.nacodex.app.data.PayCurrency
import help.nacodex.app.data.PaymentTerms
import help.nacodex.app.data.PaymentVerify
import help.nacodex.app.data.PricingMatrix
import help.nacodex.app.data.Quote
import help.nacodex.app.data.QuoteRequest
import help.nacodex.app.data.RepoQuote
import help.nacodex.app.data.RepoVerify
import help.nacodex.app.data.RevokeResult
import help.nacodex.app.data.RewardEvent
import help.nacodex.app.data.SeverityCounts
import help.nacodex.app.data.SubmitReceipt
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.math.BigInteger
import java.net.URLEncoder
import java.time.Instant
import java.util.Base64

/**
 * The real backend, reached through [NxApi].
 */
class LiveGateway(context: Context) : ServiceGateway {

    /** Application context only; used for the session token. */
    private val appCtx: Context = context.applicationContext

    /**
     * Both lambdas capture appCtx, the application context, and never the caller's context. The
     * token is read through tokenProvider rather than stored here, so whatever SessionStore holds
     * when NxApi asks for it is what gets sent.
     */
    private val api = NxApi(
        tokenProvider = { SessionStore.token(appCtx, false) },
        // A 401 marks the stored session as expired.
        onUnauthorized = { SessionStore.markExpired(appCtx, false) },
    )

    @Volatile
    private var matrixCache: PricingMatrix? = null

    /** Maps an ok reply through [f]; any exception becomes an error. */
    private fun <T> parse(r: ApiResult<NxApi.Reply>, f: (NxApi.Reply) -> T): ApiResult<T> = when (r) {
        is ApiResult.Err -> ApiResult.Err(r.error)
        is ApiResult.Ok -> try { ApiResult.Ok(f(r.value)) } catch (e: Exception) { ApiResult.Err(ApiError.parse(e.javaClass.simpleName)) }
    }

    /**
     * Yields Ok(true) only when the JSON field status equals "ok". Any other value or a missing
     * field gives Ok(false), not an error. A body that requireJson rejects becomes an Err.
     */
    override suspend fun health(): ApiResult<Boolean> = when (val r = api.get("/health")) {
        is ApiResult.Err -> ApiResult.Err(r.error)
        is ApiResult.Ok -> try { ApiResult.Ok(r.value.requireJson().optString("status") == "ok") } catch (e: Exception) { ApiResult.Err(ApiError.parse(e.javaClass.simpleName)) }
    }

    /**
     * Serves the cached matrix while it is younger than MATRIX_TTL_MS; otherwise it fetches,
     * parses and caches a new one.
     */
    override suspend fun pricingMatrix(): ApiResult<PricingMatrix> {
        // One timestamp is used both for the age check and as the fetch time handed to
        // NxJson.matrix, so the stored fetchedAtMs matches the moment of this request.
        val now = System.currentTimeMillis()
        // Worked example: a matrix fetched at 1,000,000 ms and read at 1,250,000 ms is 250,000 ms
        // old, which is below 300,000, so it is returned. At 1,300,000 ms the age equals the TTL
        // and the test fails, so a fresh fetch follows.
        matrixCache?.let { if (now - it.fetchedAtMs < MATRIX_TTL_MS) return ApiResult.Ok(it) }
        val res: ApiResult<PricingMatrix> = when (val r = api.get("/audit/pricing-matrix")) {
            is ApiResult.Err -> ApiResult.Err(r.error)
            is ApiResult.Ok -> try { ApiResult.Ok(NxJson.matrix(r.value.requireJson(), now)) } catch (e: Exception) { ApiResult.Err(ApiError.parse(e.javaClass.simpleName)) }
        }
        // Only successes are cached. After a failed fetch the old entry, if any, stays in place,
        // and the next call tries the network again.
        if (res is ApiResult.Ok) matrixCache = res.value
        return res
    }

    /**
     * The selection is wrapped under "selection". The current wall-clock time is passed to
     * NxJson.quote along with the original request, so the parser sees what was asked as well as
     * the reply.
     */
    override suspend fun quote(request: QuoteRequest): ApiResult<Quote> {
        val body = JSONObject().put("selection", NxJson.quoteRequest(request))
        return when (val r = api.post("/audit/quote", body)) {
            is ApiResult.Err -> ApiResult.Err(r.error)
            is ApiResult.Ok -> try {
                ApiResult.Ok(NxJson.quote(r.value.requireJson(), request, System.currentTimeMillis()))
            } catch (e: Exception) { ApiResult.Err(ApiError.parse(e.javaClass.simpleName)) }
        }
    }

    // Sign-in is a wallet challenge-response: fetch a nonce, then verify the signed nonce.

    override suspend fun authNonce(wallet: String): ApiResult<AuthChallenge> {
        // Step one of the challenge-response: the wallet is sent, and the reply must carry the
        // nonce that authVerify later sends back.
        val body = JSONObject().put("wallet", wallet)
        return when (val r = api.post("/auth/nonce", body)) {
            is ApiResult.Err -> ApiResult.Err(r.error)
            is ApiResult.Ok -> try {
                val json = r.value.requireJson()
                val nonce = NxJson.str(json, "nonce")
                // A blank nonce throws IllegalArgumentException. The catch below turns it into an
                // Err named after that class, the same as a malformed body.
                require(nonce.isNotBlank()) { "nonce" }
                // A blank message is turned into null, so callers can tell that no message was
                // sent rather than getting an empty string.
                ApiResult.Ok(AuthChallenge(nonce = nonce, message = NxJson.str(json, "message").ifBlank { null }))
            } catch (e: Exception) { ApiResult.Err(ApiError.parse(e.javaClass.simpleName)) }
        }
    }

    /**
     * Step two: the signature bytes are sent as standard Base64 text, together with the same
     * wallet and nonce used in authNonce.
     */
    override suspend fun authVerify(wallet: String, signature: ByteArray, nonce: String): ApiResult<AuthGrant> {
        val body = JSONObject()
            .put("wallet", wallet)
            .put("sig", Base64.getEncoder().encodeToString(signature))
            .put("nonce", nonce)
        return when (val r = api.post("/auth/verify", body)) {
            is ApiResult.Err -> ApiResult.Err(r.error)
            is ApiResult.Ok -> try {
                val json = r.value.requireJson()
                val token = NxJson.str(json, "token")
                // A reply without a token is treated as a failure even if the HTTP call succeeded.
                require(token.isNotBlank()) { "token" }
                // userId is read under either the camel-case or the snake-case key, and tier falls
                // back to "free" when it is blank. expiresAtMs is decoded from the token by
                // Jwt.expiryMs, not taken from any reply field.
                ApiResult.Ok(
                    AuthGrant(
                        token = token,
                        userId = NxJson.str(json, "userId", "user_id"),
                        tier = NxJson.str(json, "tier").ifBlank { "free" },
                        label = NxJson.str(json, "label"),
                        expiresAtMs = Jwt.expiryMs(token),
                    ),
                )
            } catch (e: Exception) { ApiResult.Err(ApiError.parse(e.javaClass.simpleName)) }
        }
    }

    /**
     * Never returns Err. The fallback is built before the live request, so pricingMatrix is always
     * consulted, possibly from its cache. When the matrix also fails, null is passed to
     * termsFromMatrix. NxJson.terms receives the fallback as well as the live JSON.
     */
    override suspend fun paymentTerms(): ApiResult<PaymentTerms> {
        // If the live config fails, the terms derived from the matrix (see
        // [NxJson.termsFromMatrix]) are returned instead.
        val fallback = NxJson.termsFromMatrix(pricingMatrix().getOrNull())
        return when (val r = api.get("/payments/config")) {
            is ApiResult.Err -> ApiResult.Ok(fallback)
            is ApiResult.Ok ->
                try { ApiResult.Ok(NxJson.terms(r.value.requireJson(), fallback)) }
                catch (e: Exception) { ApiResult.Ok(fallback) }
        }
    }

    /**
     * Sent authenticated. The quote selection is repeated here, so the server checks the payment
     * against the same choices that were priced.
     */
    override suspend fun verifyPayment(
        txSignature: String,
        currency: PayCurrency,
        request: QuoteRequest,
        discountCode: String?,
    ): ApiResult<PaymentVerify> {
        val body = JSONObject()
            .put("txSignature", txSignature)
            .put("currency", currency.key)
            .put("selection", NxJson.quoteRequest(request))
        // The discount key is omitted entirely when the code is null or blank; it is never sent
        // empty.
        if (!discountCode.isNullOrBlank()) body.put("discount_code", discountCode)
        return when (val r = api.post("/payments/verify", body, authed = true)) {
            is ApiResult.Err -> ApiResult.Err(r.error)
            is ApiResult.Ok -> try {
                // The HTTP status is passed to the parser along with the body, and the transaction
                // signature is echoed into it.
                ApiResult.Ok(NxJson.paymentVerify(r.value.status, r.value.requireJson(), txSignature))
            } catch (e: Exception) { ApiResult.Err(ApiError.parse(e.javaClass.simpleName)) }
        }
    }

    /**
     * Like quote, but authenticated, and it carries discount_code. The code is also handed to the
     * parser.
     */
    override suspend fun discountQuote(request: QuoteRequest, code: String): ApiResult<Quote> {
        val body = JSONObject()
            .put("selection", NxJson.quoteRequest(request))
            .put("discount_code", code)
        return when (val r = api.post("/audit/discount", body, authed = true)) {
            is ApiResult.Err -> ApiResult.Err(r.error)
            is ApiResult.Ok -> try {
                ApiResult.Ok(NxJson.discountQuote(r.value.requireJson(), request, code, System.currentTimeMillis()))
            } catch (e: Exception) { ApiResult.Err(ApiError.parse(e.javaClass.simpleName)) }
        }
    }

    /**
     * Only url is always present. ref, private and selection are added only when they carry
     * something.
     */
    override suspend fun repoQuote(
        url: String,
        ref: String?,
        selection: QuoteRequest?,
        privateRepo: Boolean,
    ): ApiResult<RepoQuote> {
        val body = JSONObject().put("url", url)
        // A null or blank ref leaves the key out.
        if (!ref.isNullOrBlank()) body.put("ref", ref)
        // `private:true` is sent only when set.
        if (privateRepo) body.put("private", true)
        // With no selection, the server receives just the repository fields.
        if (selection != null) body.put("selection", NxJson.quoteRequest(selection))
        return when (val r = api.post("/audit/repo-quote", body, authed = true)) {
            is ApiResult.Err -> ApiResult.Err(r.error)
            is ApiResult.Ok -> try {
                ApiResult.Ok(NxJson.repoQuote(r.value.requireJson(), System.currentTimeMillis()))
            } catch (e: Exception) { ApiResult.Err(ApiError.parse(e.javaClass.simpleName)) }
        }
    }

    /**
     * Authenticated GET whose JSON body is parsed by GithubJson.status.
     */
    override suspend fun githubStatus(): ApiResult<GithubStatus> {
        return when (val r = api.get("/audit/github-app/status", authed = true)) {
            is ApiResult.Err -> ApiResult.Err(r.error)
            is ApiResult.Ok -> try {
                ApiResult.Ok(GithubJson.status(r.value.requireJson()))
            } catch (e: Exception) {
                ApiResult.Err(ApiError.parse(e.javaClass.simpleName))
            }
        }
    }

    /**
     * Starts a connection. The reply is parsed by GithubJson.connect.
     */
    override suspend fun githubConnect(): ApiResult<GithubConnect> {
        // `client:"app"` tells the server the request comes from the app.
        val body = JSONObject().put("client", "app")
        return when (val r = api.post("/audit/github-app/connect", body, authed = true)) {
            is ApiResult.Err -> ApiResult.Err(r.error)
            is ApiResult.Ok -> try {
                ApiResult.Ok(GithubJson.connect(r.value.requireJson()))
            } catch (e: Exception) {
                ApiResult.Err(ApiError.parse(e.javaClass.simpleName))
            }
        }
    }

    /**
     * Sends back the pending value and parses the confirmed connection from the reply.
     */
    override suspend fun githubConfirm(pending: String): ApiResult<GithubConfirmed> {
        val body = JSONObject().put("pending", pending)
        return when (val r = api.post("/audit/github-app/confirm", body, authed = true)) {
            is ApiResult.Err -> ApiResult.Err(r.error)
            is ApiResult.Ok -> try {
                ApiResult.Ok(GithubJson.confirmed(r.value.requireJson()))
            } catch (e: Exception) {
                ApiResult.Err(ApiError.parse(e.javaClass.simpleName))
            }
        }
    }

    /**
     * The reply content is not read. Success only requires that the body passes requireJson.
     */
    override suspend fun githubCancel(pending: String): ApiResult<Unit> {
        val body = JSONObject().put("pending", pending)
        return when (val r = api.post("/audit/github-app/cancel", body, authed = true)) {
            is ApiResult.Err -> ApiResult.Err(r.error)
            // A reply without a JSON body still counts as an error.
            is ApiResult.Ok -> try {
                r.value.requireJson()
                ApiResult.Ok(Unit)
            } catch (e: Exception) {
                ApiResult.Err(ApiError.parse(e.javaClass.simpleName))
            }
        }
    }

    /**
     * Posts an empty JSON object rather than no body, and, like githubCancel, discards the reply
     * content.
     */
    override suspend fun githubDisconnect(): ApiResult<Unit> {
        return when (val r = api.post("/audit/github-app/disconnect", JSONObject(), authed = true)) {
            is ApiResult.Err -> ApiResult.Err(r.error)
            // A reply without a JSON body still counts as an error.
            is ApiResult.Ok -> try {
                r.value.requireJson()
                ApiResult.Ok(Unit)
            } catch (e: Exception) {
                ApiResult.Err(ApiError.parse(e.javaClass.simpleName))
            }
        }
    }

    /**
     * Owner and name travel as separate JSON fields, not as a URL.
     */
    override suspend fun repoVerify(owner: String, name: String): ApiResult<RepoVerify> {
        val body = JSONObject().put("owner", owner).put("name", name)
        return when (val r = api.post("/audit/repo-verify", body, authed = true)) {
            is ApiResult.Err -> ApiResult.Err(r.error)
            is ApiResult.Ok -> try {
                ApiResult.Ok(NxJson.repoVerify(r.value.requireJson()))
            } catch (e: Exception) { ApiResult.Err(ApiError.parse(e.javaClass.simpleName)) }
        }
    }

    override suspend fun submitOrder(
        submission: OrderSubmission,
        onProgress: (Long, Long) -> Unit,
    ): ApiResult<SubmitReceipt> {
        // Without a source the archive is uploaded as multipart; with one, only the JSON order is sent.
        // The idempotency key rides as a header on both.
        val sent = if (submission.source == null) {
            // With neither a source nor an archive, this returns an error without touching the
            // network.
            val archive = submission.archive ?: return ApiResult.Err(ApiError.notConfigured("no_archive"))
            // The zip part is wrapped so that onProgress can be called as the archive is written.
            val zipBody = LiveGatewayZipUploadBody(archive, onProgress)
            // The "order" part is the same JSON the source branch sends, with a null filename. The
            // "file" part carries the archive under its own file name.
            val zipUpload = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("order", null, NxJson.orderSubmission(submission).toString().toRequestBody(NxApi.JSON))
                .addFormDataPart("file", archive.fileName, zipBody)
                .build()
            // The Idempotency-Key header is built from the submission, so a retry of the same
            // submission sends the same key.
            api.postBody("/audit/orders", zipUpload, authed = true, headers = mapOf("Idempotency-Key" to submission.idempotencyKey))
        } else {
            // In this branch onProgress is never called, because no upload body is wrapped.
            val orderBody = NxJson.orderSubmission(submission).toString().toRequestBody(NxApi.JSON)
            api.postBody("/audit/orders", orderBody, authed = true, headers = mapOf("Idempotency-Key" to submission.idempotencyKey))
        }
        // Both branches meet here and share the receipt parser.
        return when (val r = sent) {
            is ApiResult.Err -> ApiResult.Err(r.error)
            is ApiResult.Ok -> try { ApiResult.Ok(receipt(r.value)) } catch (e: Exception) { ApiResult.Err(ApiError.parse(e.javaClass.simpleName)) }
        }
    }

    /**
     * Accepts the order id under any of three key spellings, and throws when all of them are
     * blank. Status defaults to "received". held_cr read with optLong becomes 0 when it is absent.
     */
    private fun receipt(reply: NxApi.Reply): SubmitReceipt {
        val o = reply.requireJson()
        val id = NxJson.str(o, "order_id", "orderId", "id")
        require(id.isNotBlank()) { "order_id" }
        val s = NxJson.str(o, "status").ifBlank { "received" }
        return SubmitReceipt(auditId = id, status = OrderStatus.of(s), heldCr = o.optLong("held_cr"))
    }

    /**
     * Both the parsed JSON and the raw text are handed to NxJson.orders.
     */
    override suspend fun orders(): ApiResult<List<Order>> =
        when (val r = api.get("/audit/orders", authed = true)) {
            is ApiResult.Err -> ApiResult.Err(r.error)
            is ApiResult.Ok -> try { ApiResult.Ok(NxJson.orders(r.value.json, r.value.text)) } catch (e: Exception) { ApiResult.Err(ApiError.parse(e.javaClass.simpleName)) }
        }

    /**
     * Delegates to the generic fetch below with NxJson::order as the reader.
     */
    override suspend fun order(id: String): ApiResult<Order> = order(id, NxJson::order)

    /** The order's JSON, read by [read]. */
    private suspend fun <T> order(id: String, read: (JSONObject) -> T): ApiResult<T> = when (val r = api.get("/audit/orders/${NxApi.seg(id)}", authed = true)) {
        is ApiResult.Err -> ApiResult.Err(r.error)
        is ApiResult.Ok -> try {
            // The order may come wrapped under "order" or as the root itself; either shape is
            // accepted.
            val root = r.value.requireJson()
            val inner = root.optJSONObject("order") ?: root
            // If none of the four id keys has a value, the requested id is written into the JSON.
            // This changes the reply's object in place, so the reader always sees an id.
            if (NxJson.str(inner, "order_id", "orderId", "audit_id", "id").isBlank()) inner.put("order_id", id)
            ApiResult.Ok(read(inner))
        } catch (e: Exception) { ApiResult.Err(ApiError.parse(e.javaClass.simpleName)) }
    }

    /**
     * Makes two requests in sequence. The order supplies the metadata and findings, then the
     * report endpoint supplies the text. A failure in the first one returns at once, and the
     * report is never requested.
     */
    override suspend fun report(id: String): ApiResult<AuditResult> {
        // Both values are read from the same order JSON in one pass through the generic helper.
        val (order, findings) = when (val o = order(id) { NxJson.order(it) to NxJson.findings(it) }) {
            is ApiResult.Ok -> o.value
            is ApiResult.Err -> return ApiResult.Err(o.error)
        }
        return when (val r = api.get("/audit/orders/${NxApi.seg(id)}/report", authed = true)) {
            is ApiResult.Err -> ApiResult.Err(r.error)
            is ApiResult.Ok -> try {
                // The report is taken as raw text, not JSON. An empty or blank body becomes an
                // Err.
                val md = r.value.text
                require(md.isNotBlank()) { "report" }
                // The report text is passed through as delivered.
                ApiResult.Ok(
                    AuditResult(
                        id,
                        order.finishedAtMs?.let { Instant.ofEpochMilli(it).toString() } ?: "",
                        "",
                        order.complianceScore,
                        order.verdict,
                        order.areas,
                        order.depthId,
                        order.fileCount,
                        order.sizeKb,
                        order.severityCounts ?: SeverityCounts(),
                        findings,
                        null,
                        md,
                    ),
                )
            } catch (e: Exception) { ApiResult.Err(ApiError.parse(e.javaClass.simpleName)) }
        }
    }

    /**
     * A missing admin field yields Ok(false), so a non-admin reply is not an error.
     */
    override suspend fun adminMe(): ApiResult<Boolean> = when (val r = api.get("/admin/me", authed = true)) {
        is ApiResult.Err -> ApiResult.Err(r.error)
        is ApiResult.Ok -> try { ApiResult.Ok(r.value.requireJson().optBoolean("admin", false)) } catch (e: Exception) { ApiResult.Err(ApiError.parse(e.javaClass.simpleName)) }
    }

    override suspend fun adminOrders(statuses: List<String>): ApiResult<List<Order>> {
        // An empty list sends no filter. Otherwise each status passes through
        // LiveGatewayOrderStatusParam, and the results are joined with commas into one status
        // parameter.
        val q = if (statuses.isEmpty()) "" else "?status=" + statuses.joinToString(",", transform = LiveGatewayOrderStatusParam)
        return when (val r = api.get("/admin/orders$q", authed = true)) {
            is ApiResult.Err -> ApiResult.Err(r.error)
            is ApiResult.Ok -> try { ApiResult.Ok(NxJson.orders(r.value.json, r.value.text)) } catch (e: Exception) { ApiResult.Err(ApiError.parse(e.javaClass.simpleName)) }
        }
    }

    /**
     * Parsing goes through the private adminOrder helper, which unwraps the reply and fills in the
     * id.
     */
    override suspend fun adminOrder(id: String): ApiResult<Order> = when (val r = api.get("/admin/orders/${NxApi.seg(id)}", authed = true)) {
        is ApiResult.Err -> ApiResult.Err(r.error)
        is ApiResult.Ok -> try { ApiResult.Ok(adminOrder(r.value, id)) } catch (e: Exception) { ApiResult.Err(ApiError.parse(e.javaClass.simpleName)) }
    }

    override suspend fun adminContributions(
        statuses: List<String>,
        recentHours: Int,
    ): ApiResult<List<AdminContribution>> {
        // Each filter is added only when it is present. Statuses ["x"] with recentHours 24 give
        // "?status=<x mapped>&recent_hours=24". No statuses with recentHours 0 or less give "".
        val q = listOfNotNull(
            statuses.takeIf { it.isNotEmpty() }?.let { "status=" + it.joinToString(",", transform = LiveGatewayContributionStatusParam) },
            recentHours.takeIf { it > 0 }?.let { "recent_hours=$it" },
        ).joinToString("&").let { if (it.isEmpty()) "" else "?$it" }
        return when (val r = api.get("/admin/contributions$q", authed = true)) {
            is ApiResult.Err -> ApiResult.Err(r.error)
            is ApiResult.Ok -> try {
                // The list is looked for under "contributions", "items" or "data", using both the
                // parsed JSON and the raw text.
                val items = NxJson.arrayIn(r.value.json, r.value.text, "contributions", "items", "data")
                // Entries that are not JSON objects are dropped instead of failing the whole list.
                val out = (0 until items.length()).mapNotNull { items.optJSONObject(it)?.let { o -> NxJson.adminContribution(o) } }
                ApiResult.Ok(out)
            } catch (e: Exception) { ApiResult.Err(ApiError.parse(e.javaClass.simpleName)) }
        }
    }

    // ── admin history pages, all with the same cursor shape ──

    /** `?limit=50`, plus `&before=<cursor>` when a cursor is given (see [AdminPage]). */
    private fun pageQuery(before: String?): String =
        "?limit=50" + (before?.let { "&before=" + NxApi.seg(it) }.orEmpty())

    /**
     * Page size is fixed at 50. The before cursor is escaped with NxApi.seg, and the parsed page
     * comes from AdminHistoryJson.orders.
     */
    override suspend fun adminHistoryOrders(before: String?): ApiResult<AdminPage<AdminHistoryOrder>> =
        when (val r = api.get("/admin/history/orders${pageQuery(before)}", authed = true)) {
            is ApiResult.Err -> ApiResult.Err(r.error)
            is ApiResult.Ok -> try {
                ApiResult.Ok(AdminHistoryJson.orders(r.value.requireJson()))
            } catch (e: Exception) {
                ApiResult.Err(ApiError.parse(e.javaClass.simpleName))
            }
        }

    /**
     * Same paging as adminHistoryOrders; only the path and the parser differ.
     */
    override suspend fun adminHistoryContributions(before: String?): ApiResult<AdminPage<AdminHistoryContribution>> =
        when (val r = api.get("/admin/history/contributions${pageQuery(before)}", authed = true)) {
            is ApiResult.Err -> ApiResult.Err(r.error)
            is ApiResult.Ok -> try {
                ApiResult.Ok(AdminHistoryJson.contributions(r.value.requireJson()))
            } catch (e: Exception) {
                ApiResult.Err(ApiError.parse(e.javaClass.simpleName))
            }
        }

    /**
     * Same paging, over the user rows.
     */
    override suspend fun adminUsers(before: String?): ApiResult<AdminPage<AdminUserRow>> =
        when (val r = api.get("/admin/users${pageQuery(before)}", authed = true)) {
            is ApiResult.Err -> ApiResult.Err(r.error)
            is ApiResult.Ok -> try {
                ApiResult.Ok(AdminHistoryJson.users(r.value.requireJson()))
            } catch (e: Exception) {
                ApiResult.Err(ApiError.parse(e.javaClass.simpleName))
            }
        }

    /**
     * The wallet is placed in the path with NxApi.seg, and at most 20 sign-ins are requested.
     * There is no cursor.
     */
    override suspend fun adminUserSignins(wallet: String): ApiResult<List<AdminSignin>> =
        when (val r = api.get("/admin/users/${NxApi.seg(wallet)}/signins?limit=20", authed = true)) {
            is ApiResult.Err -> ApiResult.Err(r.error)
            is ApiResult.Ok -> try {
                ApiResult.Ok(AdminHistoryJson.signins(r.value.requireJson()))
            } catch (e: Exception) {
                ApiResult.Err(ApiError.parse(e.javaClass.simpleName))
            }
        }

    /**
     * Fetches a single contribution and parses it into the detail model.
     */
    override suspend fun adminContribution(id: String): ApiResult<AdminContributionDetail> =
        when (val r = api.get("/admin/contributions/${NxApi.seg(id)}", authed = true)) {
            is ApiResult.Err -> ApiResult.Err(r.error)
            is ApiResult.Ok -> try { ApiResult.Ok(NxJson.adminContributionDetail(r.value.requireJson())) } catch (e: Exception) { ApiResult.Err(ApiError.parse(e.javaClass.simpleName)) }
        }

    /**
     * Posts the account to run against and returns the updated detail taken from the reply.
     */
    override suspend fun adminRunContribution(id: String, account: String): ApiResult<AdminContributionDetail> {
        val body = JSONObject().put("account", account)
        return when (val r = api.post("/admin/contributions/${NxApi.seg(id)}/run", body, authed = true)) {
            is ApiResult.Err -> ApiResult.Err(r.error)
            is ApiResult.Ok -> try { ApiResult.Ok(NxJson.adminContributionDetail(r.value.requireJson())) } catch (e: Exception) { ApiResult.Err(ApiError.parse(e.javaClass.simpleName)) }
        }
    }

    /**
     * The score is sent as a JSON number alongside the summary. The reply is parsed as the updated
     * detail.
     */
    override suspend fun adminAcceptContribution(id: String, score: Int, summary: String): ApiResult<AdminContributionDetail> {
        val body = JSONObject().put("score", score).put("summary", summary)
        return when (val r = api.post("/admin/contributions/${NxApi.seg(id)}/accept", body, authed = true)) {
            is ApiResult.Err -> ApiResult.Err(r.error)
            is ApiResult.Ok -> try { ApiResult.Ok(NxJson.adminContributionDetail(r.value.requireJson())) } catch (e: Exception) { ApiResult.Err(ApiError.parse(e.javaClass.simpleName)) }
        }
    }

    /**
     * The participation flag is always sent, whether true or false.
     */
    override suspend fun adminRejectContribution(id: String, reason: String, participation: Boolean): ApiResult<AdminContributionDetail> {
        val body = JSONObject().put("reason", reason).put("participation", participation)
        return when (val r = api.post("/admin/contributions/${NxApi.seg(id)}/reject", body, authed = true)) {
            is ApiResult.Err -> ApiResult.Err(r.error)
            is ApiResult.Ok -> try { ApiResult.Ok(NxJson.adminContributionDetail(r.value.requireJson())) } catch (e: Exception) { ApiResult.Err(ApiError.parse(e.javaClass.simpleName)) }
        }
    }

    /**
     * The reply goes through the same unwrap-and-fill-id helper as adminOrder.
     */
    override suspend fun adminRunOrder(id: String, account: String): ApiResult<Order> {
        val body = JSONObject().put("account", account)
        return when (val r = api.post("/admin/orders/${NxApi.seg(id)}/run", body, authed = true)) {
            is ApiResult.Err -> ApiResult.Err(r.error)
            is ApiResult.Ok -> try { ApiResult.Ok(adminOrder(r.value, id)) } catch (e: Exception) { ApiResult.Err(ApiError.parse(e.javaClass.simpleName)) }
        }
    }

    /**
     * Status and note are sent as given. The order in the reply is returned, not the one held
     * locally.
     */
    override suspend fun adminSetStatus(id: String, status: String, note: String): ApiResult<Order> {
        val body = JSONObject().put("status", status).put("note", note)
        return when (val r = api.post("/admin/orders/${NxApi.seg(id)}/status", body, authed = true)) {
            is ApiResult.Err -> ApiResult.Err(r.error)
            is ApiResult.Ok -> try { ApiResult.Ok(adminOrder(r.value, id)) } catch (e: Exception) { ApiResult.Err(ApiError.parse(e.javaClass.simpleName)) }
        }
    }

    /**
     * Posts an empty JSON object and returns the order as the server reports it after delivery.
     */
    override suspend fun adminDeliver(id: String): ApiResult<Order> =
        when (val r = api.post("/admin/orders/${NxApi.seg(id)}/deliver", JSONObject(), authed = true)) {
            is ApiResult.Err -> ApiResult.Err(r.error)
            is ApiResult.Ok -> try { ApiResult.Ok(adminOrder(r.value, id)) } catch (e: Exception) { ApiResult.Err(ApiError.parse(e.javaClass.simpleName)) }
        }

    /**
     * The link is taken from the "url" field of the reply.
     */
    override suspend fun adminDownloadLink(id: String): ApiResult<String> =
        when (val r = api.post("/admin/orders/${NxApi.seg(id)}/download-link", JSONObject(), authed = true)) {
            is ApiResult.Err -> ApiResult.Err(r.error)
            is ApiResult.Ok -> try {
                val url = NxJson.str(r.value.requireJson(), "url")
                // Only http and https links are accepted. Any other scheme, a blank value or a
                // missing field makes require throw, which becomes an Err.
                require(url.startsWith("https://") || url.startsWith("http://")) { "url" }
                ApiResult.Ok(url)
            } catch (e: Exception) { ApiResult.Err(ApiError.parse(e.javaClass.simpleName)) }
        }

    /**
     * Authenticated read of the autopilot state, parsed by NxJson.autopilotStatus.
     */
    override suspend fun adminAutopilot(): ApiResult<AutopilotStatus> =
        when (val r = api.get("/admin/autopilot", authed = true)) {
            is ApiResult.Err -> ApiResult.Err(r.error)
            is ApiResult.Ok -> try { ApiResult.Ok(NxJson.autopilotStatus(r.value.requireJson())) } catch (e: Exception) { ApiResult.Err(ApiError.parse(e.javaClass.simpleName)) }
        }

    override suspend fun adminAutopilotPause(kind: String, paused: Boolean): ApiResult<AutopilotStatus> {
        val body = JSONObject().put("kind", kind).put("paused", paused)
        // The reply only has to be JSON; its content is discarded. An error here returns before
        // the re-read.
        when (val r = api.post("/admin/autopilot/pause", body, authed = true)) {
            is ApiResult.Err -> return ApiResult.Err(r.error)
            is ApiResult.Ok -> try { r.value.requireJson() } catch (e: Exception) { return ApiResult.Err(ApiError.parse(e.javaClass.simpleName)) }
        }
        // If this second request fails, an Err is returned even though the pause itself may have
        // been applied.
        return adminAutopilot()   // re-read the server's status
    }

    /**
     * The wallet travels as a query parameter escaped with NxApi.seg.
     */
    override suspend fun adminRewards(wallet: String): ApiResult<List<AdminReward>> =
        when (val r = api.get("/admin/rewards?wallet=${NxApi.seg(wallet)}", authed = true)) {
            is ApiResult.Err -> ApiResult.Err(r.error)
            is ApiResult.Ok -> try {
                // Only the "rewards" key is tried. Entries that are not objects are skipped.
                val items = NxJson.arrayIn(r.value.json, r.value.text, "rewards")
                ApiResult.Ok((0 until items.length()).mapNotNull { items.optJSONObject(it)?.let(NxJson::adminReward) })
            } catch (e: Exception) { ApiResult.Err(ApiError.parse(e.javaClass.simpleName)) }
        }

    override suspend fun adminCorrectReward(rewardId: String, amountNx: BigInteger, note: String): ApiResult<Unit> {
        // The corrected amount is sent as a decimal string, not a JSON number.
        val body = JSONObject().put("amount_nx", amountNx.toString()).put("note", note)
        // The success reply must be JSON, but nothing is read from it.
        return when (val r = api.post("/admin/rewards/${NxApi.seg(rewardId)}/correct", body, authed = true)) {
            is ApiResult.Err -> ApiResult.Err(r.error)
            is ApiResult.Ok -> try { r.value.requireJson(); ApiResult.Ok(Unit) } catch (e: Exception) { ApiResult.Err(ApiError.parse(e.javaClass.simpleName)) }
        }
    }

    /**
     * The confirm flag is passed through unchanged. The outcome is parsed as a RevokeResult.
     */
    override suspend fun adminRevokeContribution(id: String, note: String, confirm: Boolean): ApiResult<RevokeResult> {
        val body = JSONObject().put("note", note).put("confirm", confirm)
        return when (val r = api.post("/admin/contributions/${NxApi.seg(id)}/revoke", body, authed = true)) {
            is ApiResult.Err -> ApiResult.Err(r.error)
            is ApiResult.Ok -> try { ApiResult.Ok(NxJson.revokeResult(r.value.requireJson())) } catch (e: Exception) { ApiResult.Err(ApiError.parse(e.javaClass.simpleName)) }
        }
    }

    /**
     * Same unwrap as the generic order fetch, but it checks only three id keys and not "audit_id".
     * It also writes the id into the reply's JSON in place.
     */
    private fun adminOrder(reply: NxApi.Reply, id: String): Order {
        val root = reply.requireJson()
        val inner = root.optJSONObject("order") ?: root
        if (NxJson.str(inner, "order_id", "orderId", "id").isBlank()) inner.put("order_id", id)
        return NxJson.order(inner)
    }

    /**
     * Sends a structured submission. The note is cut to MAX_NOTE characters, so a 620-character
     * note sends its first 500. A null kind is sent as an empty string.
     */
    override suspend fun submitContribution(draft: ContributionDraft): ApiResult<ContributionReceipt> {
        val body = JSONObject()
            .put("submissionType", "structured")
            .put("body", draft.toBodyText())
            .put("note", draft.note.take(MAX_NOTE))
            .put("title", draft.title)
            .put("kind", draft.kind?.wire ?: "")
        // Authenticated post to the contribution endpoint.
        return when (val r = api.post("/contribution/submit", body, authed = true)) {
            is ApiResult.Err -> ApiResult.Err(r.error)
            is ApiResult.Ok -> try {
                val o = r.value.requireJson()
                // The id may come under three spellings. A blank id fails the call even when the
                // HTTP request succeeded.
                val id = NxJson.str(o, "id", "contributionId", "contribution_id")
                require(id.isNotBlank()) { "id" }
                // A blank status is read as "pending".
                ApiResult.Ok(ContributionReceipt(id, ContributionStatus.of(NxJson.str(o, "status").ifBlank { "pending" })))
            } catch (e: Exception) { ApiResult.Err(ApiError.parse(e.javaClass.simpleName)) }
        }
    }

    override suspend fun myContributions(): ApiResult<List<Contribution>> {
        // A not-available reply is cached for [CONTRIB_NA_TTL_MS] so the path is not re-probed on
        // every call; any success clears it.
        if (SystemClock.elapsedRealtime() < contribNotAvailableUntil)
            // While the deadline is in the future, this returns without any network call.
            // elapsedRealtime is monotonic, so changes to the wall clock do not shorten or extend
            // the wait.
            return ApiResult.Err(ApiError.notAvailable(CONTRIB_ME))
        // CONTRIB_ME is used as the request path here, and as the argument to notAvailable in the
        // short-circuit above.
        val result: ApiResult<List<Contribution>> = when (val r = api.get(CONTRIB_ME, authed = true)) {
            is ApiResult.Err -> ApiResult.Err(r.error)
            is ApiResult.Ok -> try {
                // Accepts the same three list keys as adminContributions.
                val items = NxJson.arrayIn(r.value.json, r.value.text, "contributions", "items", "data")
                // Entries that are not objects are dropped, and the rest are sorted with
                // LiveGatewayContributionsNewestFirst.
                ApiResult.Ok(
                    (0 until items.length())
                        .mapNotNull { items.optJSONObject(it)?.let(NxJson::contribution) }
                        .sortedWith(LiveGatewayContributionsNewestFirst()),
                )
            } catch (e: Exception) { ApiResult.Err(ApiError.parse(e.javaClass.simpleName)) }
        }
        when {
            // Worked example: a not-available error at elapsed time 10,000,000 ms sets the
            // deadline to 11,800,000 ms, that is 30 minutes later. Other kinds of error leave the
            // deadline unchanged.
            result is ApiResult.Err && result.error.isNotAvailable() ->
                contribNotAvailableUntil = SystemClock.elapsedRealtime() + CONTRIB_NA_TTL_MS
            // A success resets the deadline to 0, so later calls go straight to the network.
            result is ApiResult.Ok -> contribNotAvailableUntil = 0L
        }
        return result
    }

    /**
     * Accepts a reply wrapped under "contribution" or a bare one, and writes the requested id in
     * when none of the three id keys holds a value.
     */
    override suspend fun contribution(id: String): ApiResult<Contribution> =
        when (val r = api.get("/contribution/${NxApi.seg(id)}", authed = true)) {
            is ApiResult.Err -> ApiResult.Err(r.error)
            is ApiResult.Ok -> try {
                val root = r.value.requireJson()
                val inner = root.optJSONObject("contribution") ?: root
                if (NxJson.str(inner, "id", "contribution_id", "contributionId").isBlank()) inner.put("id", id)
                ApiResult.Ok(NxJson.contribution(inner))
            } catch (e: Exception) { ApiResult.Err(ApiError.parse(e.javaClass.simpleName)) }
        }

    /**
     * Rewards are parsed from the authenticated /me reply.
     */
    override suspend fun rewards(): ApiResult<NacodexRewards> =
        when (val r = api.get("/me", authed = true)) {
            is ApiResult.Err -> ApiResult.Err(r.error)
            is ApiResult.Ok -> try { ApiResult.Ok(NxJson.rewards(r.value.requireJson())) } catch (e: Exception) { ApiResult.Err(ApiError.parse(e.javaClass.simpleName)) }
        }

    override suspend fun rewardEvents(sinceIso: String?): ApiResult<List<RewardEvent>> {
        // The timestamp is form-encoded, so "+" becomes "%2B" and ":" becomes "%3A". A null or
        // blank value sends no query.
        val q = if (sinceIso.isNullOrBlank()) "" else "?since=${URLEncoder.encode(sinceIso, "UTF-8")}"
        return when (val r = api.get("/me/rewards$q", authed = true)) {
            is ApiResult.Err -> ApiResult.Err(r.error)
            is ApiResult.Ok -> try { ApiResult.Ok(NxJson.rewardEvents(r.value.requireJson())) } catch (e: Exception) { ApiResult.Err(ApiError.parse(e.javaClass.simpleName)) }
        }
    }

    /**
     * Authenticated GET whose reply is parsed by NxJson.indexStats.
     */
    override suspend fun indexStats(): ApiResult<IndexStats> =
        when (val r = api.get("/indexes/me", authed = true)) {
            is ApiResult.Err -> ApiResult.Err(r.error)
            is ApiResult.Ok -> try { ApiResult.Ok(NxJson.indexStats(r.value.requireJson())) } catch (e: Exception) { ApiResult.Err(ApiError.parse(e.javaClass.simpleName)) }
        }

    /**
     * Internal, so code elsewhere in the module can read these limits. contribNotAvailableUntil
     * lives here, so all instances share one deadline.
     */
    internal companion object {
        /**
         * 5 × 60 × 1000 = 300,000 ms, which is five minutes.
         */
        const val MATRIX_TTL_MS = 5 * 60 * 1000L

        /** Longest note sent with a contribution. */
        const val MAX_NOTE = 500

        /**
         * The same constant is both the request path and the key passed to notAvailable, so the
         * two cannot drift apart.
         */
        const val CONTRIB_ME = "/contribution/me"

        /** How long a not-available reply for [CONTRIB_ME] is cached. */
        const val CONTRIB_NA_TTL_MS = 30 * 60 * 1000L

        /** Shared by every [LiveGateway] instance in the process. */
        @Volatile
        var contribNotAvailableUntil = 0L

        /** Media type of the zip upload. */
        val ZIP: MediaType = "application/zip".toMediaType()
    }
}
