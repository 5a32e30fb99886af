/*
 * Turns prep manifest JSON text into an immutable value. It reads the top-level fields plus the
 * optional "prepared_with" and "rescan" objects, then derives the redaction total and whether the
 * rotation confirm is due. Absent fields fall back to empty strings, zeros or false instead of
 * failing.
 */
package help.nacodex.app.prep

import org.json.JSONException
import org.json.JSONObject

/**
 * Parsed view of the prep manifest JSON.
 *
 * Unknown levels parse to a null [level].
 */
data class PrepManifest(
    val guideVersion: String,
    val level: PrepLevel?,
    val tool: String,
    val model: String,
    val createdAt: String,
    val filesIncluded: Int,
    val filesExcluded: Int,
    val filesExcludedByReason: Map<String, Int>,
    val redactionsByType: Map<String, Int>,
    val aliasCount: Int,
    val rulesVersion: String,
    val l0HitsRemaining: Int,
    val l1HitsRemaining: Int,
    val rotatedSecretsAcknowledged: Boolean,
) {
    /**
     * Sums the per-type counts; for example {"api_key":2,"email":3} gives 5, and an absent map
     * gives 0.
     */
    val totalRedactions: Int get() = redactionsByType.values.sum()

    /** The confirm must be presented whenever redactions happened at prep time. */
    val needsRotationConfirm: Boolean
        get() = totalRedactions > 0 && !rotatedSecretsAcknowledged

    companion object {
        @Throws(JSONException::class)
        fun parse(text: String): PrepManifest {
            // Throws JSONException when the text is not a JSON object; this is the only failing
            // step, since every later read uses opt defaults.
            val o = JSONObject(text)
            // Either sub-object may be absent, so the null-safe reads below yield "" or 0 for its
            // fields.
            val prep = o.optJSONObject("prepared_with")
            val rescan = o.optJSONObject("rescan")
            return PrepManifest(
                guideVersion = o.optString("guide_version"),
                level = PrepLevel.of(o.optString("level")),
                tool = prep?.optString("tool") ?: "",
                model = prep?.optString("model") ?: "",
                createdAt = o.optString("created_at"),
                filesIncluded = o.optInt("files_included", 0),
                filesExcluded = o.optInt("files_excluded", 0),
                filesExcludedByReason = counts(o.optJSONObject("files_excluded_by_reason")),
                redactionsByType = counts(o.optJSONObject("redactions_by_type")),
                aliasCount = o.optInt("alias_count", 0),
                rulesVersion = rescan?.optString("rules_version") ?: "",
                l0HitsRemaining = rescan?.optInt("l0_hits_remaining", 0) ?: 0,
                l1HitsRemaining = rescan?.optInt("l1_hits_remaining", 0) ?: 0,
                rotatedSecretsAcknowledged = o.optBoolean("rotated_secrets_acknowledged", false),
            )
        }

        /**
         * Copies each key's integer into an insertion-ordered map, so keys keep their JSON order.
         */
        private fun counts(o: JSONObject?): Map<String, Int> {
            if (o == null) return emptyMap()
            val out = LinkedHashMap<String, Int>()
            val it = o.keys()
            while (it.hasNext()) {
                val k = it.next()
                // A value that cannot be read as a number is stored as 0 rather than dropped.
                out[k] = o.optInt(k, 0)
            }
            return out
        }
    }
}
