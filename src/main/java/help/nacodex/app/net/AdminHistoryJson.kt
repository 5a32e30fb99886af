/*
 * Turns admin history JSON from the server into data rows for orders, contributions, users and
 * sign-ins. Each single-item parser reads fields through NxJson helpers and fills in defaults, and
 * the order and user parsers return null to reject an item. The private page helper applies one
 * such parser to each entry of an "items" array and keeps the "next" cursor. The public list
 * methods just hand their parser to it.
 */
package help.nacodex.app.net

import help.nacodex.app.data.AdminHistoryContribution
import help.nacodex.app.data.AdminHistoryOrder
import help.nacodex.app.data.AdminPage
import help.nacodex.app.data.AdminSignin
import help.nacodex.app.data.AdminUserRow
import org.json.JSONObject

object AdminHistoryJson {
    /**
     * Array entries that are not objects, or that the parser returns as null, are dropped by
     * mapNotNull, and a missing "items" array gives an empty list. The "next" cursor is null when
     * the key is absent, JSON null or blank.
     */
    private fun <T : Any> page(o: JSONObject, item: (JSONObject) -> T?) = AdminPage(
        items = o.optJSONArray("items")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(item) }
        }.orEmpty(),
        next = if (o.isNull("next")) null else NxJson.str(o, "next").ifBlank { null },
    )

    fun order(o: JSONObject): AdminHistoryOrder? {
        // The return inside ifBlank leaves the whole function, so an order with a blank or missing
        // order_id yields null and page skips it.
        val id = NxJson.str(o, "order_id").ifBlank { return null }
        val src = o.optJSONObject("source")
        val areas = o.optJSONArray("areas")
        // usd is null when missing, JSON null, or when optDouble gives NaN, as it does for a
        // non-numeric string. Blank area strings are filtered out. repo and private come from the
        // nested "source" object and fall back to null and false without it.
        return AdminHistoryOrder(
            id = id,
            status = NxJson.str(o, "status"),
            wallet = NxJson.str(o, "wallet"),
            createdAtMs = NxJson.time(o, "created_at"),
            finishedAtMs = NxJson.time(o, "finished_at"),
            usd = if (o.isNull("usd")) null else o.optDouble("usd").takeUnless { it.isNaN() },
            areas = areas?.let { a -> (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() } }.orEmpty(),
            depth = NxJson.str(o, "depth"),
            repo = src?.let { NxJson.str(it, "repo").ifBlank { null } },
            privateRepo = src?.optBoolean("private", false) ?: false,
            verdict = NxJson.str(o, "verdict").ifBlank { null },
            score = NxJson.intOrNull(o, "score"),
            by = NxJson.str(o, "by").ifBlank { null },
        )
    }

    /**
     * Never returns null, so every object entry in a contributions page is kept, and a blank
     * "origin" becomes the kind "contribution".
     */
    fun contribution(o: JSONObject): AdminHistoryContribution =
        AdminHistoryContribution(
            row = NxJson.adminContribution(o),
            kind = NxJson.str(o, "origin").ifBlank { "contribution" },
            decidedAtMs = NxJson.time(o, "decided_at"),
        )

    fun user(o: JSONObject): AdminUserRow? {
        // A blank wallet rejects the row; missing counts default to 0 and missing rewards to "0".
        val wallet = NxJson.str(o, "wallet").ifBlank { return null }
        return AdminUserRow(
            userId = NxJson.str(o, "user_id"),
            wallet = wallet,
            admin = o.optBoolean("admin", false),
            createdAtMs = NxJson.time(o, "created_at"),
            seenAtMs = NxJson.time(o, "seen_at"),
            lastSigninAtMs = NxJson.time(o, "last_signin_at"),
            lastClient = NxJson.str(o, "last_client").ifBlank { null },
            signins90d = NxJson.intOrNull(o, "signins_90d") ?: 0,
            failed90d = NxJson.intOrNull(o, "failed_90d") ?: 0,
            orders = NxJson.intOrNull(o, "orders") ?: 0,
            contributions = NxJson.intOrNull(o, "contributions") ?: 0,
            rewardsNx = NxJson.str(o, "rewards_nx").ifBlank { "0" },
        )
    }

    fun signin(o: JSONObject): AdminSignin = AdminSignin(
        atMs = NxJson.time(o, "at"),
        outcome = NxJson.str(o, "outcome"),
        form = NxJson.str(o, "form"),
        client = NxJson.str(o, "client").ifBlank { "unknown" },
    )

    fun orders(o: JSONObject): AdminPage<AdminHistoryOrder> = page(o, ::order)
    fun contributions(o: JSONObject): AdminPage<AdminHistoryContribution> = page(o, ::contribution)
    fun users(o: JSONObject): AdminPage<AdminUserRow> = page(o, ::user)
    /**
     * Reuses the page parsing but drops the "next" cursor and returns only the items.
     */
    fun signins(o: JSONObject): List<AdminSignin> = page(o, ::signin).items
}
