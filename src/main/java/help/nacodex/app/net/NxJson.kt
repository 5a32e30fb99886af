/*
 * Converts between the service's JSON and the app's data classes: readers take a JSONObject (or
 * the reply text) and build records, and writers produce request bodies. Most readers go through
 * the shared helpers at the top, so a missing, JSON-null or blank value becomes a default or null
 * rather than an exception. Counts, amounts and big integers are read through their text, so a
 * quoted "12" and a bare 12 read the same. Larger records such as orders, contributions and admin
 * rows reuse the smaller readers, and lists come back sorted by the comparators named at each
 * call.
 */
package help.nacodex.app.net

import help.nacodex.app.data.AdminContribution
import help.nacodex.app.data.AdminContributionDetail
import help.nacodex.app.data.AdminReward
import help.nacodex.app.data.AutopilotDecision
import help.nacodex.app.data.AutopilotState
import help.nacodex.app.data.AutopilotStatus
import help.nacodex.app.data.Contribution
import help.nacodex.app.data.ContributionKind
import help.nacodex.app.data.ContributionStatus
import help.nacodex.app.data.ContributionTier
import help.nacodex.app.data.CurrencyAmount
import help.nacodex.app.data.CurrencyRate
import help.nacodex.app.data.DisplayStatus
import help.nacodex.app.data.EvalProposal
import help.nacodex.app.data.EvalRun
import help.nacodex.app.data.Finding
import help.nacodex.app.data.IndexStats
import help.nacodex.app.data.Labelled
import help.nacodex.app.data.NacodexRewards
import help.nacodex.app.data.Order
import help.nacodex.app.data.OrderEvent
import help.nacodex.app.data.OrderRun
import help.nacodex.app.data.OrderStatus
import help.nacodex.app.data.PayCurrency
import help.nacodex.app.data.PaymentTerms
import help.nacodex.app.data.PaymentVerify
import help.nacodex.app.data.PricingMatrix
import help.nacodex.app.data.Quote
import help.nacodex.app.data.QuoteDiscount
import help.nacodex.app.data.QuoteRequest
import help.nacodex.app.data.RepoQuote
import help.nacodex.app.data.RepoSource
import help.nacodex.app.data.RepoVerify
import help.nacodex.app.data.RevokeResult
import help.nacodex.app.data.RewardEvent
import help.nacodex.app.data.RunState
import help.nacodex.app.data.Severity
import help.nacodex.app.data.SeverityCounts
import help.nacodex.app.pay.PayConfig
import help.nacodex.app.prep.PrepManifest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.math.BigDecimal
import java.math.BigInteger
import java.time.Instant
import java.time.OffsetDateTime

/**
 * The service's JSON: readers that build the app's data classes from replies, and writers for request bodies.
 * Keys are read snake_case first, then the alternates the service has used.
 */
object NxJson {

    // ── helpers ──

    /** The first of [keys] that is present, not JSON null and not blank; "" when none is. */
    fun str(o: JSONObject, vararg keys: String): String {
        // Keys are tried in order; isNull is true both for an absent key and for JSON null, so
        // either moves on to the next key.
        for (k in keys) {
            if (o.isNull(k)) continue
            // Any value is taken as text: a number 12 gives "12", a boolean "true", a nested
            // object its JSON. The text is returned untrimmed and only whitespace-only text is
            // skipped, so {"name":" ","repo":"x"} with keys name, repo gives "x".
            val s = o.opt(k).toString()
            if (s.isNotBlank()) return s
        }
        return ""
    }

    /** An ISO-8601 instant as epoch ms; null when missing, blank or unreadable. */
    fun time(o: JSONObject, key: String): Long? {
        // Trimmed here because str keeps surrounding spaces, which both parsers would reject.
        val s = str(o, key).trim()
        if (s.isEmpty()) return null
        return try {
            // Instant.parse reads the UTC form ending in Z; text it rejects gets a second try with
            // OffsetDateTime.parse, which reads an explicit offset such as +02:00. Text both
            // reject yields null rather than an exception.
            Instant.parse(s).toEpochMilli()
        } catch (e: Exception) {
            try { OffsetDateTime.parse(s).toInstant().toEpochMilli() } catch (e2: Exception) { null }
        }
    }

    fun intOrNull(o: JSONObject, key: String): Int? {
        // Absent or JSON null gives null; callers pick their own default with the elvis operator.
        if (o.isNull(key)) return null
        val v = o.opt(key)
        // A JSON number is truncated toward zero (12.9 gives 12); a string goes through
        // BigDecimal, so " 12.9 " also gives 12, and unreadable text such as "n/a" gives null.
        return if (v is Number) v.toInt() else v.toString().trim().toBigDecimalOrNull()?.toInt()
    }

    /** The reply's list: a top-level array, else the first of [keys] in [json] (empty when none). */
    fun arrayIn(json: JSONObject?, text: String, vararg keys: String): JSONArray {
        // Text starting with [ is parsed as the list itself whatever json holds; otherwise json
        // must be non-null, and a missing or non-array key falls through to the next, ending in an
        // empty array.
        if (text.trim().startsWith("[")) return JSONArray(text.trim())
        val o = json ?: throw JSONException("body is not JSON")
        for (k in keys) o.optJSONArray(k)?.let { return it }
        return JSONArray()
    }

    /**
     * The first key whose text reads as a decimal, truncated to Long ("3.7" gives 3); 0 when none
     * does, so a missing value and a real zero look alike.
     */
    private fun long(o: JSONObject, vararg keys: String): Long =
        keys.firstNotNullOfOrNull { k -> str(o, k).toBigDecimalOrNull()?.toLong() } ?: 0L

    /**
     * Like long but keeps the exact decimal and gives null, not zero, when no key reads.
     */
    private fun dec(o: JSONObject, vararg keys: String): BigDecimal? =
        keys.firstNotNullOfOrNull { k -> str(o, k).toBigDecimalOrNull() }

    /**
     * Only whole-number text counts: "1.5" fails toBigIntegerOrNull and moves on to the next key.
     */
    private fun bigInt(o: JSONObject, vararg keys: String): BigInteger? =
        keys.firstNotNullOfOrNull { k -> str(o, k).toBigIntegerOrNull() }

    /**
     * A JSON boolean, or the text true or false in any case, is read; anything else, and an absent
     * key, is false.
     */
    private fun bool(o: JSONObject, key: String): Boolean = o.optBoolean(key, false)

    /**
     * Non-object entries are skipped, so an array holding an object, a number and a null gives one
     * object; a null array gives an empty list.
     */
    private fun objects(a: JSONArray?): List<JSONObject> =
        if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it) }

    private fun strList(o: JSONObject, key: String): List<String> {
        val a = o.optJSONArray(key) ?: return emptyList()
        // JSON nulls and blank entries are dropped; numbers and other values are kept as their
        // text.
        return (0 until a.length()).filter { !a.isNull(it) }.map { a.get(it).toString() }.filter { it.isNotBlank() }
    }

    /**
     * Each part tries several key names, so {"id":"a","title":"A"} gives key a, label A and an
     * empty description.
     */
    private fun labelled(o: JSONObject, key: String): List<Labelled> = objects(o.optJSONArray(key)).map {
        Labelled(str(it, "key", "id"), str(it, "label", "title", "name"), str(it, "desc", "description"))
    }

    /**
     * Every key of the object is kept; a value that is not a number becomes 0, and a null object
     * gives an empty map.
     */
    private fun intMap(o: JSONObject?): Map<String, Int> =
        o?.keys()?.asSequence()?.associateWith { intOrNull(o, it) ?: 0 }.orEmpty()

    // ── pricing and payment ──

    fun matrix(o: JSONObject, nowMs: Long): PricingMatrix = PricingMatrix(
        categories = labelled(o, "categories"),
        depths = labelled(o, "depths"),
        domains = labelled(o, "domains"),
        products = labelled(o, "products"),
        currencies = objects(o.optJSONArray("currencies")).mapNotNull { c ->
            val cur = PayCurrency.of(str(c, "currency", "key")) ?: return@mapNotNull null
            // A currency code PayCurrency.of does not resolve is dropped from the list. Decimals
            // prefer display_decimals, then decimals, then 2; a blank mint becomes null and a
            // missing rate zero.
            CurrencyRate(
                cur, str(c, "label").ifBlank { cur.key }, dec(c, "usd_rate") ?: BigDecimal.ZERO,
                intOrNull(c, "display_decimals") ?: intOrNull(c, "decimals") ?: 2, str(c, "mint").ifBlank { null },
            )
        },
        ratesAsOf = str(o, "rates_as_of"),
        creditsPerUsd = intOrNull(o, "credits_per_usd") ?: 0,
        minBillableCr = intOrNull(o, "min_billable_cr") ?: 0,
        codexVersion = str(o, "codex_version"),
        fetchedAtMs = nowMs,
    )

    /**
     * These keys are the ones quoteRequestFrom reads back, so a request round-trips through them.
     */
    fun quoteRequest(r: QuoteRequest): JSONObject = JSONObject()
        .put("product", r.product).put("depth", r.depth)
        .put("domains", JSONArray(r.domains)).put("categories", JSONArray(r.categories))
        .put("size_kb", r.sizeKb).put("areas", JSONArray(r.areas)).put("effort", r.effort)

    /** The inverse of [quoteRequest]; null for an object that carries no request. */
    fun quoteRequestFrom(o: JSONObject): QuoteRequest? {
        // An object with none of product, depth or areas carries no selection; any one of them is
        // enough, with the rest defaulting to empty strings, empty lists or size 0.
        if (!o.has("product") && !o.has("depth") && !o.has("areas")) return null
        return QuoteRequest(
            str(o, "product"), str(o, "depth"), strList(o, "domains"), strList(o, "categories"),
            long(o, "size_kb"), strList(o, "areas"), str(o, "effort"),
        )
    }

    /**
     * An unresolved currency gives null, which quote drops via mapNotNull; unlike matrix, only
     * display_decimals is read before the default of 2.
     */
    private fun amount(c: JSONObject): CurrencyAmount? {
        val cur = PayCurrency.of(str(c, "currency")) ?: return null
        return CurrencyAmount(
            cur, str(c, "label").ifBlank { cur.key }, dec(c, "amount") ?: BigDecimal.ZERO,
            intOrNull(c, "display_decimals") ?: 2, dec(c, "usd_rate") ?: BigDecimal.ZERO, str(c, "mint").ifBlank { null },
        )
    }

    /**
     * Totals fall back to the credits and usd keys; line items come from lines, or from prices
     * when lines is absent or not an array.
     */
    fun quote(o: JSONObject, request: QuoteRequest, nowMs: Long): Quote = Quote(
        totalCr = long(o, "total_cr", "credits"),
        totalUsd = dec(o, "total_usd", "usd") ?: BigDecimal.ZERO,
        lines = objects(o.optJSONArray("lines") ?: o.optJSONArray("prices")).mapNotNull(::amount),
        ratesAsOf = str(o, "rates_as_of"),
        intakeFormHash = str(o, "intake_form_hash"),
        request = request,
        fetchedAtMs = nowMs,
    )

    fun discountQuote(o: JSONObject, request: QuoteRequest, code: String, nowMs: Long): Quote {
        // A nested discount object is preferred, else the flat discount_code and discount_pct keys
        // are read; either way a blank code falls back to the code the caller sent. For
        // {"discount":{"pct":20}} and code SAVE the result is code SAVE, 20 percent and no list
        // price.
        val d = o.optJSONObject("discount")
        val discount = if (d != null) {
            QuoteDiscount(str(d, "code").ifBlank { code }, intOrNull(d, "pct") ?: 0, dec(d, "list_usd"))
        } else {
            QuoteDiscount(str(o, "discount_code").ifBlank { code }, intOrNull(o, "discount_pct") ?: 0, dec(o, "list_usd"))
        }
        // The discount is attached to an otherwise ordinary quote read from the same object.
        return quote(o, request, nowMs).copy(discount = discount)
    }

    /** Terms from the built-in config, with the mints the pricing matrix names. */
    fun termsFromMatrix(m: PricingMatrix?): PaymentTerms {
        // Only the two mints come from the matrix; with a null matrix, or a currency missing or
        // with a blank mint, the built-in value stays.
        val f = PayConfig.fallbackTerms()
        return f.copy(
            usdcMint = m?.currency(PayCurrency.USDC)?.mint?.ifBlank { null } ?: f.usdcMint,
            skrMint = m?.currency(PayCurrency.SKR)?.mint?.ifBlank { null } ?: f.skrMint,
        )
    }

    /**
     * Each field falls back on its own, so a reply naming only a receiver keeps the fallback
     * cluster, mints and decimals; fromService is true whatever was read.
     */
    fun terms(o: JSONObject, fallback: PaymentTerms): PaymentTerms = PaymentTerms(
        cluster = str(o, "cluster").ifBlank { fallback.cluster },
        receiver = str(o, "receiver").ifBlank { fallback.receiver },
        usdcMint = str(o, "usdc_mint").ifBlank { fallback.usdcMint },
        usdcDecimals = intOrNull(o, "usdc_decimals") ?: fallback.usdcDecimals,
        skrMint = str(o, "skr_mint").ifBlank { fallback.skrMint },
        skrDecimals = intOrNull(o, "skr_decimals") ?: fallback.skrDecimals,
        fromService = true,
    )

    /** Credited only when the reply says so; a 202 or a pending status is not finalized yet. */
    fun paymentVerify(status: Int, o: JSONObject, txSignature: String): PaymentVerify {
        // A 202 is never credited, even when the body says credited. Otherwise either credited
        // true or a status of credited in any case counts: status 200 with {"status":"CREDITED"}
        // gives CREDITED.
        val credited = status != 202 && (bool(o, "credited") || str(o, "status").equals("credited", true))
        // The signature falls back to the one the caller sent; duplicate is set by either of two
        // flags.
        return PaymentVerify(
            state = if (credited) PaymentVerify.State.CREDITED else PaymentVerify.State.NOT_FINALIZED,
            txSignature = str(o, "tx_signature").ifBlank { txSignature },
            creditsAdded = long(o, "credits_added"),
            balanceCr = long(o, "balance_cr"),
            duplicate = bool(o, "already_credited") || bool(o, "duplicate"),
            testMode = bool(o, "test_mode"),
            detail = str(o, "detail"),
        )
    }

    // ── repositories ──

    fun repoSource(o: JSONObject): RepoSource? = RepoSource.of(
        str(o, "type"), str(o, "owner"), str(o, "name", "repo"), str(o, "sha"), str(o, "ref"),
        bool(o, "private") || bool(o, "is_private"),
    )

    /**
     * Throws JSONException when source is absent or RepoSource.of gives null, so no repo quote is
     * built without its source.
     */
    fun repoQuote(o: JSONObject, nowMs: Long): RepoQuote {
        val source = o.optJSONObject("source")?.let(::repoSource) ?: throw JSONException("source")
        val q = o.optJSONObject("quote")
        // The selection is looked for inside quote first, then at the top level; the quote is
        // built only when both the quote object and a readable selection exist, else it is null.
        val request = (q?.optJSONObject("selection") ?: o.optJSONObject("selection"))?.let(::quoteRequestFrom)
        return RepoQuote(
            source = source,
            url = str(o, "url").ifBlank { source.browserUrl },
            sizeBytes = long(o, "size_bytes"),
            fileCount = intOrNull(o, "file_count") ?: 0,
            excludedCount = intOrNull(o, "excluded_count") ?: 0,
            sizeTier = str(o, "size_tier"),
            quote = if (q != null && request != null) quote(q, request, nowMs) else null,
            verifyPath = str(o, "verify_path").ifBlank { ".nacodex-verify" },
            verifyToken = str(o, "verify_token"),
            androidDetected = bool(o, "android_detected"),
        )
    }

    /**
     * A missing verified flag reads as false.
     */
    fun repoVerify(o: JSONObject): RepoVerify = RepoVerify(bool(o, "verified"), str(o, "checked_sha"))

    // ── orders ──

    /** The order JSON sent on submit: every field but the archive. */
    fun orderSubmission(s: OrderSubmission): JSONObject = JSONObject()
        .put("wallet", s.wallet).put("areas", JSONArray(s.areas)).put("depth", s.depth)
        .put("size_bytes", s.sizeBytes).put("size_tier", s.sizeTier).put("prep_level", s.prepLevel)
        .put("prep_manifest", s.prepManifest ?: JSONObject.NULL)
        .put("scan_blocked", s.scanBlocked).put("scan_warned", s.scanWarned)
        .put("customer_note", s.customerNote)
        .put("quote_usd", s.quoteUsd).put("quote_currency", s.quoteCurrency).put("quote_amount", s.quoteAmount)
        .put("rate_date", s.rateDate).put("payment_signature", s.paymentSignature)
        .put("payment_verified", s.paymentVerified).put("app_version", s.appVersion)
        .put("codex_version", s.codexVersion).put("idempotency_key", s.idempotencyKey)
        .put("source", s.source?.let {
            // The type is always written as RepoSource.TYPE, not taken from the source; an absent
            // source or selection is sent as explicit JSON null, since putting a Kotlin null would
            // drop the key.
            JSONObject().put("type", RepoSource.TYPE).put("owner", it.owner).put("name", it.name)
                .put("sha", it.sha).put("ref", it.ref).put("private", it.isPrivate)
        } ?: JSONObject.NULL)
        .put("selection", s.selection?.let(::quoteRequest) ?: JSONObject.NULL)
        .put("count_rule", s.countRule).put("discount_code", s.discountCode)

    /** The order list, newest first. */
    fun orders(json: JSONObject?, text: String): List<Order> =
        objects(arrayIn(json, text, "orders", "items", "data")).map(::order)
            .sortedWith(NxJsonOrdersNewestFirst())

    /**
     * A null object gives null; a present one without decision has a null decision, and a decision
     * without score or reward reads as 0.
     */
    private fun autopilot(o: JSONObject?): AutopilotState? = o?.let { a ->
        AutopilotState(
            state = str(a, "state"),
            reasons = strList(a, "reasons"),
            spotcheck = bool(a, "spotcheck"),
            decision = a.optJSONObject("decision")?.let {
                AutopilotDecision(str(it, "status"), intOrNull(it, "score") ?: 0, bigInt(it, "reward_nx") ?: BigInteger.ZERO)
            },
        )
    }

    /** The order's findings, most serious first, then by file and line. */
    fun findings(o: JSONObject): List<Finding> = objects(o.optJSONArray("findings")).map {
        // line stays null when absent; the severity text goes through Severity.of before sorting.
        Finding(
            str(it, "id"), Severity.of(str(it, "severity")), str(it, "category"), str(it, "file"), intOrNull(it, "line"),
            str(it, "description"), str(it, "remediation"),
        )
    }.sortedWith(compareBy(NxJsonFindingsBySeverity, NxJsonFindingsByFile, NxJsonFindingsByLine))

    /**
     * Most fields accept several key names tried in order; a missing count or size reads 0, and a
     * missing amount, signature or score stays null.
     */
    fun order(o: JSONObject): Order {
        val status = OrderStatus.of(str(o, "status"))
        // Submission time falls back to created_at.
        val submitted = time(o, "submitted_at") ?: time(o, "created_at")
        val started = time(o, "started_at")
        val finished = time(o, "finished_at")
        val counts = o.optJSONObject("severity_counts") ?: o.optJSONObject("counts")
        // Events come from timeline, or events when timeline is absent; each event's display is
        // resolved from its own display text and status, then the list is sorted with
        // NxJsonEventsByTime.
        val timeline = objects(o.optJSONArray("timeline") ?: o.optJSONArray("events")).map {
            val st = OrderStatus.of(str(it, "status"))
            OrderEvent(st, time(it, "at"), str(it, "note"), DisplayStatus.resolve(str(it, "display"), st))
        }.sortedWith(NxJsonEventsByTime())
        // The id tries order_id, orderId, audit_id and id in turn. Without updated_at the update
        // time is the latest of submitted, started and finished: submitted 1000 and finished 5000
        // give 5000, and none of them gives 0.
        return Order(
            id = str(o, "order_id", "orderId", "audit_id", "id"),
            status = status,
            type = str(o, "type", "title", "product"),
            scope = strList(o, "scope"),
            depth = str(o, "depth"),
            fileCount = intOrNull(o, "file_count") ?: intOrNull(o, "files") ?: 0,
            sizeKb = long(o, "size_kb"),
            costCr = long(o, "cost_cr", "credits"),
            costUsd = dec(o, "cost_usd", "quote_usd") ?: BigDecimal.ZERO,
            paidAmount = dec(o, "paid_amount", "quote_amount"),
            paidCurrency = PayCurrency.of(str(o, "paid_currency", "quote_currency")),
            txSignature = str(o, "tx_signature", "payment_signature").ifBlank { null },
            submittedAtMs = submitted,
            startedAtMs = started,
            finishedAtMs = finished,
            complianceScore = intOrNull(o, "compliance_score") ?: intOrNull(o, "score"),
            severityCounts = counts?.let {
                // Built only when severity_counts or counts is an object; missing levels inside it
                // read as 0.
                SeverityCounts(
                    intOrNull(it, "critical") ?: 0, intOrNull(it, "high") ?: 0, intOrNull(it, "medium") ?: 0,
                    intOrNull(it, "low") ?: 0, intOrNull(it, "info") ?: 0,
                )
            },
            deliverables = strList(o, "deliverables"),
            updatedAtMs = time(o, "updated_at") ?: listOfNotNull(submitted, started, finished).maxOrNull() ?: 0L,
            areas = strList(o, "areas"),
            depthId = str(o, "depth_id", "effort"),
            sizeBytes = long(o, "size_bytes"),
            sizeTier = str(o, "size_tier"),
            prepLevel = str(o, "prep_level"),
            scanBlocked = intOrNull(o, "scan_blocked") ?: 0,
            scanWarned = intOrNull(o, "scan_warned") ?: 0,
            customerNote = str(o, "customer_note"),
            wallet = str(o, "wallet"),
            serverPath = str(o, "server_path"),
            timeline = timeline,
            verdict = str(o, "verdict"),
            display = DisplayStatus.resolve(str(o, "display"), status),
            run = o.optJSONObject("run")?.let {
                // run is null when the reply has no run object; exit stays null when absent.
                OrderRun(RunState.of(str(it, "state")), time(it, "started_at"), time(it, "finished_at"), intOrNull(it, "exit"))
            },
            stalled = bool(o, "stalled"),
            source = o.optJSONObject("source")?.let(::repoSource),
            runConsoleTail = str(o, "console_tail", "run_console_tail"),
            autopilot = autopilot(o.optJSONObject("autopilot")),
            accountUsed = str(o, "account_used"),
            accountForced = bool(o, "account_forced"),
        )
    }

    // ── contributions ──

    fun contribution(o: JSONObject): Contribution {
        // updatedAtMs falls back to evaluated, then submitted, then 0: no updated_at, evaluated
        // 7000 and submitted 3000 give 7000.
        val submitted = time(o, "submitted_at")
        val evaluated = time(o, "evaluated_at")
        // A blank origin reads as Contribution.ORIGIN_CONTRIBUTION; money fields default to zero
        // except earnedNx, which stays null.
        return Contribution(
            id = str(o, "id", "contribution_id", "contributionId"),
            title = str(o, "title"),
            kind = ContributionKind.of(str(o, "kind")),
            status = ContributionStatus.of(str(o, "status")),
            tier = ContributionTier.of(str(o, "tier")),
            score = intOrNull(o, "score"),
            earnedCr = dec(o, "earned_cr") ?: BigDecimal.ZERO,
            summary = str(o, "summary"),
            reason = str(o, "reason"),
            categories = strList(o, "categories"),
            submittedAtMs = submitted,
            evaluatedAtMs = evaluated,
            updatedAtMs = time(o, "updated_at") ?: evaluated ?: submitted ?: 0L,
            applications = intOrNull(o, "applications") ?: 0,
            quarterCr = dec(o, "quarter_cr") ?: BigDecimal.ZERO,
            lifetimeCr = dec(o, "lifetime_cr") ?: BigDecimal.ZERO,
            earnedNx = bigInt(o, "earned_nx"),
            origin = str(o, "origin").ifBlank { Contribution.ORIGIN_CONTRIBUTION },
            rewardStatus = str(o, "reward_status"),
        )
    }

    /**
     * The contribution fields are read from this same object; a missing eval_run gives
     * EvalRun.NONE rather than null.
     */
    fun adminContribution(o: JSONObject): AdminContribution = AdminContribution(
        contribution = contribution(o),
        wallet = str(o, "wallet"),
        bodyBytes = long(o, "body_bytes"),
        evalRun = o.optJSONObject("eval_run")?.let {
            EvalRun(
                RunState.of(str(it, "state")), time(it, "started_at"), time(it, "finished_at"),
                intOrNull(it, "exit"), str(it, "account"), bool(it, "stalled"),
            )
        } ?: EvalRun.NONE,
        autopilot = autopilot(o.optJSONObject("autopilot")),
    )

    /**
     * The row comes from a nested contribution object when there is one, else from the reply
     * itself; body, note and console tail are read at the top level either way.
     */
    fun adminContributionDetail(o: JSONObject): AdminContributionDetail = AdminContributionDetail(
        row = adminContribution(o.optJSONObject("contribution") ?: o),
        body = str(o, "body"),
        note = str(o, "note"),
        proposal = o.optJSONObject("proposal")?.let {
            // A missing proposal gives null; inside it, score and discovery count default to 0 and
            // cost stays null when absent.
            EvalProposal(
                accept = bool(it, "accept"),
                score = intOrNull(it, "score") ?: 0,
                tier = ContributionTier.of(str(it, "tier")),
                summary = str(it, "summary"),
                reason = str(it, "reason"),
                rationale = str(it, "rationale"),
                novelty = str(it, "novelty"),
                relatedBlocks = strList(it, "related_blocks"),
                guideFeedback = strList(it, "guide_feedback"),
                injectionAttempt = bool(it, "injection_attempt"),
                costUsd = dec(it, "cost_usd"),
                sweep = str(it, "sweep"),
                procedureIssues = strList(it, "procedure_issues"),
                discoveryCount = intOrNull(it, "discovery_count") ?: 0,
            )
        },
        consoleTail = str(o, "console_tail"),
        autopilot = autopilot(o.optJSONObject("autopilot")),
    )

    fun autopilotStatus(o: JSONObject): AutopilotStatus {
        // Each pause flag is true when either the flat key or the nested paused object says so:
        // {"paused":{"audits":true}} pauses audits.
        val paused = o.optJSONObject("paused")
        return AutopilotStatus(
            on = bool(o, "on"),
            why = str(o, "why"),
            fromMs = time(o, "from"),
            accounts = strList(o, "accounts"),
            spotcheck = intOrNull(o, "spotcheck") ?: 0,
            pausedAudits = bool(o, "paused_audits") || paused?.optBoolean("audits", false) == true,
            pausedContributions = bool(o, "paused_contributions") || paused?.optBoolean("contributions", false) == true,
            orders = intMap(o.optJSONObject("orders")),
        )
    }

    // ── rewards ──

    fun adminReward(o: JSONObject): AdminReward? {
        // A blank or missing id returns null from the whole function rather than a reward with no
        // id.
        val id = str(o, "id").ifBlank { return null }
        return AdminReward(
            id = id,
            kind = str(o, "kind"),
            amountNx = bigInt(o, "amount_nx") ?: BigInteger.ZERO,
            basisUsd = dec(o, "basis_usd"),
            referenceId = str(o, "reference_id"),
            contributionId = str(o, "contribution_id"),
            note = str(o, "note"),
            atMs = time(o, "at"),
        )
    }

    /**
     * Counts default to 0 and the sum to zero when absent.
     */
    fun revokeResult(o: JSONObject): RevokeResult = RevokeResult(
        intOrNull(o, "rewards") ?: 0, bigInt(o, "sum_nx") ?: BigInteger.ZERO, intOrNull(o, "claimed") ?: 0,
        bool(o, "revoked"), str(o, "export_note"),
    )

    fun rewards(o: JSONObject): NacodexRewards {
        // The figures may sit in a rewards object or at the top level; decimals default to 6, and
        // a by_kind value that is not a whole number reads as zero.
        val r = o.optJSONObject("rewards") ?: o
        val byKind = r.optJSONObject("by_kind")
        return NacodexRewards(
            decimals = intOrNull(r, "decimals") ?: 6,
            totalNx = bigInt(r, "total_nx") ?: BigInteger.ZERO,
            claimedNx = bigInt(r, "claimed_nx") ?: BigInteger.ZERO,
            byKind = byKind?.keys()?.asSequence()?.associateWith { bigInt(byKind, it) ?: BigInteger.ZERO }.orEmpty(),
            usdPerNacodex = dec(r, "usd_per_nacodex"),
            claimEnabled = bool(r, "claim_enabled"),
            spendEnabled = bool(r, "spend_enabled"),
        )
    }

    fun rewardEvents(o: JSONObject): List<RewardEvent> =
        objects(arrayIn(o, "", "events", "rewards", "items")).map {
            // A missing at time reads as 0.
            RewardEvent(
                str(it, "id"), str(it, "kind"), bigInt(it, "amount_nx") ?: BigInteger.ZERO, str(it, "note"),
                time(it, "at") ?: 0L,
            )
        }

    /**
     * Missing counters read as 0.
     */
    fun indexStats(o: JSONObject): IndexStats = IndexStats(
        intOrNull(o, "indexes_created") ?: 0, intOrNull(o, "indexes_updated") ?: 0, intOrNull(o, "families_touched") ?: 0,
    )

    // ── prep manifest ──

    /** The manifest as JSON text, the inverse of [PrepManifest.parse]; null without one. */
    fun manifest(m: PrepManifest?): String? = m?.let {
        // A null level is written as an empty string; tool and model go under prepared_with, the
        // rules version and remaining hit counts under rescan, and the two maps become JSON
        // objects keyed as they are.
        JSONObject()
            .put("guide_version", it.guideVersion)
            .put("level", it.level?.name ?: "")
            .put("prepared_with", JSONObject().put("tool", it.tool).put("model", it.model))
            .put("created_at", it.createdAt)
            .put("files_included", it.filesIncluded)
            .put("files_excluded", it.filesExcluded)
            .put("files_excluded_by_reason", JSONObject(it.filesExcludedByReason))
            .put("redactions_by_type", JSONObject(it.redactionsByType))
            .put("alias_count", it.aliasCount)
            .put(
                "rescan",
                JSONObject().put("rules_version", it.rulesVersion)
                    .put("l0_hits_remaining", it.l0HitsRemaining).put("l1_hits_remaining", it.l1HitsRemaining),
            )
            .put("rotated_secrets_acknowledged", it.rotatedSecretsAcknowledged)
            .toString()
    }
}
