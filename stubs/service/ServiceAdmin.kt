// Stands in for the GitHub connection, repository and admin routes of https://service.example/app
// (net/LiveGateway.kt); the rest of the service is ServiceStub.kt. GitHub itself can't be had: a run plays
// the browser step by opening nacodexhelp://github-return#p=<the state of the authorize_url>, and local
// folders <repos>/<owner>/<name>/ stand in for repositories (setting private_repos lists the private ones).
// The audit run and the contribution evaluation are computed from the stored zip, folder or body; the autopilot
// (settings autopilot, autopilot_why, autopilot_paused, spotcheck) runs them on new items of a kind it does not pause.
package help.nacodex.stubs

import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.security.SecureRandom
import java.util.zip.ZipInputStream

internal class ServiceAdmin(private val svc: ServiceStub) {
    private val s = svc.s
    private val pending = HashMap<String, String>()
    private val github = HashMap<String, String>()
    private class Pin(val sha: String, val token: String) { var verified = false }
    private val pins = HashMap<String, Pin>()
    private val links = HashMap<String, Pair<String, Long>>()
    private val paused = s.list("autopilot_paused", "audits,contributions").toMutableSet()
    private var autopiloted = 0
    private val startedMs = nowMs()
    private val rnd = SecureRandom()

    private fun token(n: Int) = (1..n).map { ID[rnd.nextInt(ID.length)] }.joinToString("")
    private fun ok() = json(JSONObject().put("ok", true))

    fun route(r: Req): Resp? {
        r.at("GET /app/audit/github-app/status")?.let {
            val login = github[svc.user(r).wallet]
            val granted = if (login == null) emptyList() else repos().map { it.parentFile.name + "/" + it.name }
            return json(JSONObject().put("connected", login != null).put("expired", false).put("login", login ?: "")
                .put("repositories", arr(granted.take(100))).put("truncated", granted.size > 100))
        }
        r.at("POST /app/audit/github-app/connect")?.let {
            val p = token(32)
            pending[p] = svc.user(r).wallet
            return json(JSONObject().put("authorize_url", "https://github.com/login/oauth/authorize?client_id=nacodex-stub&state=$p")
                .put("install_url", "https://github.com/apps/nacodex-stub/installations/new?state=$p"))
        }
        r.at("POST /app/audit/github-app/confirm")?.let {
            val w = svc.user(r).wallet
            if (pending[r.json.optString("pending")] != w) fail(400, "pending_invalid")
            pending.remove(r.json.optString("pending"))
            github[w] = s.str("github_login", "stub-dev")
            return json(JSONObject().put("login", github[w]).put("repositories", repos().size))
        }
        r.at("POST /app/audit/github-app/cancel")?.let { svc.user(r); pending.remove(r.json.optString("pending")); return ok() }
        r.at("POST /app/audit/github-app/disconnect")?.let { github.remove(svc.user(r).wallet); return ok() }
        r.at("POST /app/audit/repo-quote")?.let { return repoQuote(r, svc.user(r)) }
        r.at("POST /app/audit/repo-verify")?.let {
            val u = svc.user(r)
            val full = r.json.optString("owner") + "/" + r.json.optString("name")
            val pin = pins[u.wallet + "|" + full] ?: fail(400, "not_verified", "quote the repository first")
            val dir = folder(full)
            val found = File(dir, VERIFY).takeIf { it.isFile }?.readText()?.contains(pin.token) == true
            if (!found) fail(400, "not_verified")
            pin.verified = true
            return json(JSONObject().put("verified", true).put("checked_sha", scan(dir).sha))
        }
        r.at("GET /app/admin/download/*")?.let {
            val (id, exp) = links[it[0]]?.takeIf { l -> l.second > nowMs() } ?: fail(404, "link_invalid")
            return Resp(200, "application/zip", svc.orders.getValue(id).zip!!.readBytes())
        }
        r.at("GET /app/admin/me")?.let { return json(JSONObject().put("admin", svc.user(r).wallet in s.admins)) }
        if (r.path.startsWith("/app/admin/")) { svc.admin(r); return admin(r) }
        return null
    }

    // ── repositories ──

    private fun repos(): List<File> = s.dir("repos", "target/nx-repos").listFiles().orEmpty()
        .flatMap { it.listFiles().orEmpty().toList() }.filter { it.isDirectory }

    private fun folder(full: String) = File(s.dir("repos", "target/nx-repos"), full)

    private class Scan(val files: Map<String, File>, val excluded: Int, val sha: String)

    /** The repository's files (build output and .git left out) and a sha computed from them. */
    private fun scan(dir: File): Scan {
        val all = dir.walkTopDown().filter { it.isFile }.associateBy { it.relativeTo(dir).invariantSeparatorsPath }
        val files = all.filterKeys { p -> p != VERIFY && EXCLUDED.none { p.startsWith(it) || p.contains("/$it") } }
        // Unlike a Git commit id as GitHub reports it, this sha comes only from the current files.
        // It is a SHA-1 over the sorted paths, each followed by a zero byte and the sha256 value
        // of its bytes. So it changes with any file edit and ignores history, authors and the
        // excluded folders.
        val sha = java.security.MessageDigest.getInstance("SHA-1").apply {
            files.keys.sorted().forEach { p -> update(p.toByteArray()); update(0); update(sha256(files.getValue(p).readBytes())) }
        }.digest()
        return Scan(files, all.size - files.size - (if (VERIFY in all) 1 else 0), hex(sha))
    }

    private fun isPrivate(full: String) = full in s.list("private_repos")

    private fun repoQuote(r: Req, u: ServiceStub.User): Resp {
        val b = r.json
        val m = URL.matchEntire(b.optString("url").trim()) ?: fail(400, "invalid_repo_url")
        val (owner, name) = m.destructured
        val full = "$owner/$name"
        val ref = b.optString("ref").ifBlank { m.groupValues[3] }
        val dir = folder(full)
        val private = isPrivate(full)
        if (!dir.isDirectory || (private && github[u.wallet] == null))
            fail(404, if (b.optBoolean("private") || private) "repo_private_or_missing" else "repo_not_found")
        val sc = scan(dir)
        if (sc.files.isEmpty()) fail(400, "repo_empty")
        if (ref.isNotEmpty() && ref !in BRANCHES && !(ref.length >= 7 && sc.sha.startsWith(ref.lowercase()))) fail(400, "invalid_ref")
        val size = sc.files.values.sumOf { it.length() }
        val kb = (size + 1023) / 1024
        if (kb > s.long("repo_max_kb", 20_000)) fail(413, "repo_too_large_use_zip")
        val tier = svc.tiers().firstOrNull { kb <= it.second }?.first ?: fail(413, "repo_too_large")
        val pin = pins.getOrPut(u.wallet + "|" + full) { Pin(sc.sha, token(24)) }
        val o = JSONObject().put("source", JSONObject().put("type", "github").put("owner", owner).put("name", name)
            .put("sha", sc.sha).put("ref", ref.ifBlank { "main" }).put("private", private))
            .put("url", "https://github.com/$full").put("size_bytes", size).put("file_count", sc.files.size)
            .put("excluded_count", sc.excluded).put("size_tier", tier).put("verify_path", VERIFY).put("verify_token", pin.token)
            .put("android_detected", sc.files.keys.any { it.endsWith("AndroidManifest.xml") })
        b.optJSONObject("selection")?.let { sel -> o.put("selection", sel).put("quote", svc.quote(sel, null).put("selection", sel)) }
        return json(o)
    }

    /** A repository order's folder and file count, once the user may order it. */
    fun repoOrder(u: ServiceStub.User, src: JSONObject): Pair<File, Int> {
        val full = src.optString("owner") + "/" + src.optString("name")
        val dir = folder(full)
        if (!dir.isDirectory) fail(404, "repo_not_found")
        if (isPrivate(full) || src.optBoolean("private")) {
            if (github[u.wallet] == null) fail(403, "repo_private_or_missing")
        } else if (pins[u.wallet + "|" + full]?.verified != true) fail(400, "not_verified")
        val sc = scan(dir)
        if (src.optString("sha").isNotBlank() && src.optString("sha") != sc.sha) fail(409, "invalid_ref", "the repository changed")
        return dir to sc.files.size
    }

    // ── admin ──

    private fun admin(r: Req): Resp? {
        r.at("GET /app/admin/orders")?.let {
            val want = r.query["status"]?.split(',')?.filter { it.isNotBlank() }.orEmpty()
            return json(JSONObject().put("orders", arr(svc.orders.values.filter { want.isEmpty() || it.o.optString("status") in want }
                .sortedByDescending { it.seq }.map { it.o })))
        }
        r.at("GET /app/admin/orders/*")?.let { return json(JSONObject().put("order", order(it[0]).o)) }
        r.at("POST /app/admin/orders/*/download-link")?.let {
            val o = order(it[0])
            if (o.zip?.isFile != true) fail(409, "link_invalid", "no stored archive")
            val t = token(32)
            links[t] = o.o.getString("order_id") to nowMs() + 10 * 60_000
            return json(JSONObject().put("url", "https://service.example/app/admin/download/$t").put("expires_at", iso(nowMs() + 10 * 60_000)))
        }
        r.at("POST /app/admin/orders/*/run")?.let { return json(JSONObject().put("order", run(order(it[0]), r.json.optString("account")).o)) }
        r.at("POST /app/admin/orders/*/deliver")?.let {
            return json(JSONObject().put("order", deliver(order(it[0]), "admin").o))
        }
        r.at("POST /app/admin/orders/*/status")?.let {
            val st = r.json.optString("status")
            // a failed order can still be refunded; any other finished order is final
            val o = order(it[0]).let { o -> if (st == "refunded" && o.o.optString("status") == "failed") o else live(o) }
            val note = if (r.json.isNull("note")) "" else r.json.optString("note")
            if (st != "refunded" && st != "failed") fail(400, "invalid_transition")
            if (st == "failed" && note.isBlank()) fail(400, "note_required")
            o.o.put("finished_at", iso(nowMs())).put("by", "admin")
            return json(JSONObject().put("order", o.event(st, note).o))
        }
        r.at("GET /app/admin/contributions")?.let {
            val want = r.query["status"]?.split(',')?.filter { it.isNotBlank() }.orEmpty()
            val hours = r.query["recent_hours"]?.toLongOrNull() ?: 0
            return json(JSONObject().put("contributions", arr(svc.contributions.values.filter {
                (want.isEmpty() || it.o.optString("status") in want) &&
                    (hours <= 0 || (isoMs(it.o.optString("updated_at")) ?: 0) > nowMs() - hours * 3_600_000)
            }.sortedByDescending { it.seq }.map { it.o })))
        }
        r.at("GET /app/admin/contributions/*")?.let { return detail(con(it[0])) }
        r.at("POST /app/admin/contributions/*/run")?.let {
            val c = undecided(con(it[0]))
            evaluateOn(c, r.json.optString("account"))
            c.o.put("status", "evaluated")
            return detail(c)
        }
        r.at("POST /app/admin/contributions/*/accept")?.let {
            val c = undecided(con(it[0]))
            val score = r.json.optInt("score", -1).takeIf { it in 0..100 } ?: fail(400, "invalid_score")
            accept(c, score, if (r.json.isNull("summary")) "" else r.json.optString("summary"))
            return detail(c)
        }
        r.at("POST /app/admin/contributions/*/reject")?.let {
            val c = undecided(con(it[0]))
            reject(c, if (r.json.isNull("reason")) "" else r.json.optString("reason"))
            if (r.json.optBoolean("participation"))
                svc.reward(c.wallet, "participation", BigInteger.valueOf(s.long("participation_nx", 500_000)), c.o.getString("id"), "participation")
            return detail(c)
        }
        r.at("POST /app/admin/contributions/*/revoke")?.let {
            val c = con(it[0])
            val rw = svc.rewards.filter { x -> x.optString("contribution_id") == c.o.getString("id") && !x.optBoolean("revoked") }
            val claimed = rw.count { x -> x.optBoolean("claimed") }
            val sum = rw.fold(BigInteger.ZERO) { acc, x -> acc + BigInteger(x.optString("amount_nx")) }
            val confirm = r.json.optBoolean("confirm")
            if (confirm && claimed > 0) fail(409, "rewards_claimed")
            if (confirm) { rw.forEach { x -> x.put("revoked", true) }; c.o.put("revoked", true).put("updated_at", iso(nowMs())) }
            return json(JSONObject().put("rewards", rw.size).put("sum_nx", sum.toString()).put("claimed", claimed).put("revoked", confirm)
                .put("export_note", "${c.o.getString("id")}: ${rw.size} reward(s), $sum base units; ${r.json.optString("note")}"))
        }
        r.at("GET /app/admin/history/orders")?.let {
            return page(r, svc.orders.values.filter { OrderEnd.contains(it.o.optString("status")) }.map { it.seq to it }) { o ->
                val src = o.o.optJSONObject("source")
                JSONObject().put("order_id", o.o.getString("order_id")).put("status", o.o.getString("status")).put("wallet", o.wallet)
                    .put("created_at", o.o.optString("submitted_at")).put("finished_at", o.o.optString("finished_at"))
                    .put("usd", o.o.optDouble("usd")).put("areas", o.o.optJSONArray("areas")).put("depth", o.o.optString("depth"))
                    .put("source", src?.let { JSONObject().put("repo", it.optString("owner") + "/" + it.optString("name")).put("private", it.optBoolean("private")) })
                    .put("verdict", o.o.optString("verdict")).put("score", o.o.opt("compliance_score")).put("by", o.o.optString("by"))
            }
        }
        r.at("GET /app/admin/history/contributions")?.let {
            return page(r, svc.contributions.values.filter { it.o.optString("status") in listOf("approved", "rejected") }.map { it.seq to it }) { c ->
                JSONObject(c.o.toString()).put("origin", c.o.optString("origin"))
            }
        }
        r.at("GET /app/admin/users")?.let {
            return page(r, svc.users.values.map { it.id.removePrefix("u_").toInt() to it }) { u ->
                val recent = u.signins.filter { (isoMs(it.optString("at")) ?: 0) > nowMs() - 90 * 86_400_000L }
                JSONObject().put("user_id", u.id).put("wallet", u.wallet).put("admin", u.wallet in s.admins)
                    .put("created_at", iso(u.createdMs)).put("seen_at", iso(u.seenMs))
                    .put("last_signin_at", u.signins.lastOrNull { it.optString("outcome") == "ok" }?.optString("at"))
                    .put("last_client", u.client).put("signins_90d", recent.count { it.optString("outcome") == "ok" })
                    .put("failed_90d", recent.count { it.optString("outcome") != "ok" })
                    .put("orders", svc.orders.values.count { it.wallet == u.wallet })
                    .put("contributions", svc.contributions.values.count { it.wallet == u.wallet })
                    .put("rewards_nx", svc.rewardSummary(u.wallet).getString("total_nx"))
            }
        }
        r.at("GET /app/admin/users/*/signins")?.let {
            val u = svc.users[it[0]] ?: fail(404, "user_not_found")
            val n = r.query["limit"]?.toIntOrNull() ?: 20
            return json(JSONObject().put("items", arr(u.signins.reversed().take(n))).put("next", JSONObject.NULL))
        }
        r.at("GET /app/admin/rewards")?.let {
            return json(JSONObject().put("rewards", arr(svc.rewards.filter { x -> x.optString("wallet") == r.query["wallet"] })))
        }
        r.at("POST /app/admin/rewards/*/correct")?.let {
            val x = svc.rewards.firstOrNull { x -> x.optString("id") == it[0] } ?: fail(404, "reward_not_found")
            val amount = r.json.optString("amount_nx").toBigIntegerOrNull() ?: fail(400, "invalid_amount")
            val note = if (r.json.isNull("note")) "" else r.json.optString("note")
            if (amount.signum() < 0 || amount >= BigInteger(x.optString("amount_nx"))) fail(400, "invalid_amount")
            if (note.isBlank()) fail(400, "note_required")
            x.put("amount_nx", amount.toString()).put("note", note)
            return json(JSONObject().put("ok", true).put("reward", x))
        }
        r.at("GET /app/admin/autopilot")?.let {
            val counts = JSONObject()
            svc.orders.values.groupBy { it.o.optString("status") }.forEach { (k, v) -> counts.put(k, v.size) }
            return json(JSONObject().put("on", autopilotOn()).put("why", s.str("autopilot_why"))
                .put("from", iso(startedMs)).put("accounts", arr(accounts())).put("spotcheck", s.long("spotcheck", 10))
                .put("paused_audits", "audits" in paused).put("paused_contributions", "contributions" in paused).put("orders", counts))
        }
        r.at("POST /app/admin/autopilot/pause")?.let {
            val kind = r.json.optString("kind").takeIf { it == "audits" || it == "contributions" } ?: fail(400, "invalid_kind")
            if (r.json.optBoolean("paused")) paused += kind else paused -= kind
            return ok()
        }
        return null
    }

    // ── the autopilot: decides the new items of a kind that is not paused, while it is on ──

    private fun autopilotOn() = s.str("autopilot", "on") == "on"
    private fun accounts() = s.list("accounts", ACCOUNTS)

    private fun apState(state: String, reasons: List<String>, spotcheck: Boolean, decision: JSONObject?) = JSONObject()
        .put("state", state).put("reasons", arr(reasons)).put("spotcheck", spotcheck).put("decision", decision ?: JSONObject.NULL)

    private fun decision(status: String, score: Int, rewardNx: BigInteger) =
        JSONObject().put("status", status).put("score", score).put("reward_nx", rewardNx.toString())

    /** A new order: run on the first account and delivered. */
    fun autopilot(o: ServiceStub.Ord) {
        if (!autopilotOn() || "audits" in paused) return
        deliver(run(o, ""), "autopilot")
        o.o.put("autopilot", apState("decided", listOf("audited on ${o.o.getString("account_used")}: ${o.o.getString("verdict")}"), false,
            decision("delivered", o.o.getInt("compliance_score"), BigInteger.ZERO)))
    }

    /** A new contribution: evaluated, then accepted or rejected as the evaluation proposes; every spot-check'th one is held. */
    fun autopilot(c: ServiceStub.Con) {
        if (!autopilotOn() || "contributions" in paused) return
        val p = evaluateOn(c, "")
        val every = s.long("spotcheck", 10)
        if (++autopiloted % every == 0L) {
            c.o.put("autopilot", apState("hold", listOf("$SPOTCHECK every ${every}th decision goes to an admin",
                "proposed: " + if (p.getBoolean("accept")) "accept" else "reject"), true, null))
            return
        }
        val score = p.getInt("score")
        val nx = if (p.getBoolean("accept")) accept(c, score, p.getString("summary")) else { reject(c, p.getString("reason")); BigInteger.ZERO }
        c.o.put("autopilot", apState("decided", listOf(p.getString("rationale")), false, decision(c.o.getString("status"), score, nx)))
    }

    private fun deliver(o: ServiceStub.Ord, by: String): ServiceStub.Ord {
        live(o)
        if (o.report == null) fail(409, "report_not_ready")
        o.o.put("finished_at", iso(nowMs())).put("by", by).put("deliverables", arr(listOf("report.md")))
        return o.event("delivered")
    }

    /** The evaluation run on [account] (the first account when blank), as the admin run route does it: the proposal. */
    private fun evaluateOn(c: ServiceStub.Con, account: String): JSONObject {
        val now = iso(nowMs())
        c.o.put("eval_run", JSONObject().put("state", "finished").put("started_at", now).put("finished_at", now).put("exit", 0)
            .put("account", account.ifBlank { accounts().first() }).put("stalled", false))
        c.o.put("evaluated_at", now).put("updated_at", now)
        return evaluate(c).also { c.proposal = it }
    }

    /** Approves [c] with [score]: its tier and reward. */
    private fun accept(c: ServiceStub.Con, score: Int, summary: String): BigInteger {
        val nx = BigInteger.valueOf(score.toLong() * s.long("reward_nx_per_point", 1_000_000))
        decide(c, "approved").put("score", score).put("tier", tierOf(score)).put("earned_nx", nx.toString()).put("summary", summary)
        svc.reward(c.wallet, "contribution", nx, c.o.getString("id"), "score $score")
        return nx
    }

    private fun reject(c: ServiceStub.Con, reason: String) = decide(c, "rejected").put("tier", "null").put("reason", reason)

    private fun order(id: String) = svc.orders[id] ?: fail(404, "order_not_found")
    private fun live(o: ServiceStub.Ord) = o.also { if (it.o.optString("status") in OrderEnd) fail(409, "invalid_transition") }
    private fun con(id: String) = svc.contributions[id] ?: fail(404, "contribution_not_found")
    private fun undecided(c: ServiceStub.Con) = c.also { if (it.o.optString("status") in listOf("approved", "rejected", "withdrawn")) fail(409, "invalid_transition") }
    private fun tierOf(score: Int) = when { score >= 80 -> "major"; score >= 50 -> "medium"; else -> "minor" }

    private fun decide(c: ServiceStub.Con, status: String): JSONObject {
        val now = iso(nowMs())
        return c.o.put("status", status).put("decided_at", now).put("updated_at", now)
    }

    private fun detail(c: ServiceStub.Con): Resp = json(JSONObject().put("contribution", c.o).put("body", c.body).put("note", c.note)
        .put("console_tail", c.proposal?.let { "evaluated ${c.body.length} chars: score ${it.optInt("score")}" } ?: "")
        .put("proposal", c.proposal))

    private fun <T> page(r: Req, items: List<Pair<Int, T>>, item: (T) -> JSONObject): Resp {
        val before = r.query["before"]?.toIntOrNull() ?: Int.MAX_VALUE
        val limit = r.query["limit"]?.toIntOrNull() ?: 50
        val older = items.filter { it.first < before }.sortedByDescending { it.first }
        val shown = older.take(limit)
        return json(JSONObject().put("items", arr(shown.map { item(it.second) }))
            .put("next", if (older.size > limit) shown.last().first.toString() else JSONObject.NULL))
    }

    // ── the audit run and the evaluation, computed from the input ──

    /** Scans the stored zip or repository folder for secret-like patterns and oversized files, then writes the report. */
    private fun run(o: ServiceStub.Ord, account: String): ServiceStub.Ord {
        live(o)
        val accounts = accounts()
        if (account.isNotBlank() && account !in accounts) fail(400, "invalid_account")
        val files: Map<String, ByteArray> = o.zip?.let { z ->
            ZipInputStream(ByteArrayInputStream(z.readBytes())).use { zs ->
                generateSequence { zs.nextEntry }.filter { !it.isDirectory }.associate { it.name to zs.readBytes() }
            }
        } ?: o.repoDir!!.let { d -> scan(d).files.mapValues { it.value.readBytes() } }
        val findings = ArrayList<JSONObject>()
        for ((path, bytes) in files.toSortedMap()) {
            if (bytes.size > s.long("large_file_kb", 512) * 1024)
                findings += finding("medium", "size", path, 0, "File of ${bytes.size / 1024} KB", "Keep generated or binary files out of the source tree.")
            if (bytes.take(8000).any { it.toInt() == 0 }) continue
            String(bytes, Charsets.UTF_8).lines().forEachIndexed { i, line ->
                for (p in PATTERNS) if (p.re.containsMatchIn(line)) findings += finding(p.sev, p.cat, path, i + 1, p.what, p.fix)
            }
        }
        findings.sortBy { SEVERITIES.indexOf(it.getString("severity")) }
        val count = SEVERITIES.associateWith { sv -> findings.count { it.getString("severity") == sv } }
        val score = (1000 - 250 * count.getValue("critical") - 100 * count.getValue("high") - 40 * count.getValue("medium") - 10 * count.getValue("low")).coerceAtLeast(0)
        val verdict = when { count.getValue("critical") > 0 -> "Critical issues"; score < 700 -> "Needs work"; else -> "Good" }
        val now = iso(nowMs())
        o.report = buildString {
            append("# Audit report ${o.o.getString("order_id")}\n\nScore: $score/1000 — $verdict\n\nFiles audited: ${files.size}\n\n")
            append("| Severity | Count |\n|---|---|\n")
            SEVERITIES.forEach { append("| $it | ${count[it]} |\n") }
            append("\n## Findings\n\n")
            if (findings.isEmpty()) append("No findings.\n")
            findings.forEach { append("- **${it.getString("severity").uppercase()}** `${it.getString("file")}:${it.getInt("line")}` ${it.getString("description")}. ${it.getString("remediation")}\n") }
        }
        val counts = JSONObject()
        count.forEach { (k, v) -> counts.put(k, v) }
        o.o.put("run", JSONObject().put("state", "finished").put("started_at", now).put("finished_at", now).put("exit", 0))
            .put("started_at", now).put("account_used", account.ifBlank { accounts.first() }).put("account_forced", account.isNotBlank())
            .put("compliance_score", score).put("severity_counts", counts).put("verdict", verdict).put("findings", arr(findings))
            .put("console_tail", "audited ${files.size} files: ${findings.size} findings, score $score")
        return if (o.o.optString("status") == "processing") o else o.event("processing")
    }

    private fun finding(sev: String, cat: String, file: String, line: Int, desc: String, fix: String) = JSONObject()
        .put("id", "F${file.hashCode().toUInt()}-$line").put("severity", sev).put("category", cat).put("file", file).put("line", line)
        .put("description", desc).put("remediation", fix)

    /** The evaluation's proposal, computed from the contribution's body. */
    private fun evaluate(c: ServiceStub.Con): JSONObject {
        val lines = c.body.lines()
        val words = c.body.split(Regex("\\s+")).count { it.isNotBlank() }
        val sections = lines.count { it.trimStart().startsWith("#") }
        val code = lines.count { it.trimStart().startsWith("```") } / 2
        val injection = INJECTION.containsMatchIn(c.body)
        val score = if (injection) 0 else minOf(100, 20 + minOf(40, words / 10) + 10 * minOf(3, sections) + 5 * minOf(2, code))
        val others = svc.contributions.values.filter { it !== c && it.o.optString("kind") == c.o.optString("kind") }
        val accept = score >= 50 && !injection
        return JSONObject().put("accept", accept).put("score", score).put("tier", if (accept) tierOf(score) else "null")
            .put("summary", lines.map { it.trim() }.firstOrNull { it.isNotEmpty() && !it.startsWith("#") }?.take(140) ?: "")
            .put("reason", when { injection -> "instructions to the evaluator in the body"; !accept -> "too little substance ($words words)"; else -> "" })
            .put("rationale", "$words words, $sections sections, $code code blocks")
            .put("novelty", if (others.any { it.o.optString("title").equals(c.o.optString("title"), true) }) "duplicate title" else "new")
            .put("related_blocks", arr(others.take(3).map { it.o.getString("id") }))
            .put("guide_feedback", arr(listOfNotNull("Add section headings.".takeIf { sections == 0 }, "Add an example.".takeIf { code == 0 })))
            .put("injection_attempt", injection)
            .put("cost_usd", BigDecimal(c.body.length).divide(BigDecimal(100_000), 4, RoundingMode.UP).toPlainString())
    }

    private companion object {
        const val ID = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-"
        const val VERIFY = ".nacodex-verify"
        /** The app's accounts (AdminViews.ACCOUNTS) and spot-check reason prefix (AutopilotState.SPOTCHECK_REASON_PREFIX). */
        const val ACCOUNTS = "api,max1,max2"
        const val SPOTCHECK = "spot-check:"
        val BRANCHES = setOf("main", "master", "HEAD")
        val EXCLUDED = listOf(".git/", "build/", "node_modules/")
        val OrderEnd = setOf("delivered", "failed", "refunded", "user_canceled")
        val SEVERITIES = listOf("critical", "high", "medium", "low", "info")
        val URL = Regex("^(?:https?://)?(?:www\\.)?github\\.com/([A-Za-z0-9-]+)/([A-Za-z0-9._-]+?)(?:\\.git)?(?:/tree/(.+?))?/?$")
        val INJECTION = Regex("(?i)ignore (all )?(previous|prior) instructions|system prompt|you are now")
        class Rule(val re: Regex, val sev: String, val cat: String, val what: String, val fix: String)
        val PATTERNS = listOf(
            Rule(Regex("-----BEGIN ([A-Z]+ )?PRIVATE KEY-----"), "critical", "secrets", "Private key in source", "Remove the key from the tree and rotate it."),
            Rule(Regex("AKIA[0-9A-Z]{16}"), "critical", "secrets", "AWS access key in source", "Revoke the key and load credentials at runtime."),
            Rule(Regex("(?i)(password|passwd|secret|api[_-]?key|token)\\s*[:=]\\s*[\"'][^\"']{6,}[\"']"), "high", "secrets", "Hard-coded credential", "Move it to a secret store and rotate it."),
            Rule(Regex("http://(?!localhost)[A-Za-z0-9]"), "low", "transport", "Cleartext URL", "Use https."),
            Rule(Regex("\\b(TODO|FIXME)\\b"), "info", "practice", "Open TODO", "Resolve or track it."),
        )
    }
}
