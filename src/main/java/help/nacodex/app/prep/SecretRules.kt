package help.nacodex.app.prep

import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException

import org.json.JSONArray
import org.json.JSONObject

/**
 * The parsed manifest: rules, app-level findings, scan limits and versions. Built by [parse].
 */
class SecretRules(
    val rulesVersion: String,
    val guideVersion: String,
    val rules: List<SecretRule>,
    val appFindings: Map<String, AppFinding>,
    val limits: ScanLimits,
    /** Rule ids that failed to parse or compile (skipped). */
    val invalidRules: List<String>,
    /** The count rule parsed from the `scan` block, if any. */
    val count: CountRule? = null,
) {
    /** Rules active at [level]; L3 is treated as L2. */
    fun activeAt(level: PrepLevel): List<SecretRule> {
        val l = if (level == PrepLevel.L3) PrepLevel.L2 else level
        return rules.filter { it.level.ordinal <= l.ordinal }
    }

    /** App-level finding by id; falls back to a BLOCK finding when the id is not in the manifest. */
    fun app(id: String): AppFinding =
        appFindings[id] ?: AppFinding(id, PrepLevel.L0, HitSeverity.BLOCK, id)

    companion object {
        /** Bundled asset name. */
        const val ASSET = "secret_patterns.json"

        /** App-level finding ids. */
        const val MISSING_OR_BAD_MANIFEST = "MISSING_OR_BAD_MANIFEST"
        const val UNSAFE_ARCHIVE_PATH = "UNSAFE_ARCHIVE_PATH"
        const val SYMLINK_IN_ARCHIVE = "SYMLINK_IN_ARCHIVE"
        const val MANIFEST_CONTAINS_VALUE = "MANIFEST_CONTAINS_VALUE"
        const val MAPPING_FILE_IN_ARCHIVE = "MAPPING_FILE_IN_ARCHIVE"
        const val UNSCANNED_FILE = "UNSCANNED_FILE"

        /** Parse the manifest JSON. A rule with an unknown level or kind, or with a pattern
         *  that doesn't compile, is skipped and its id recorded in [SecretRules.invalidRules]. */
        fun parse(text: String): SecretRules {
            val root = JSONObject(text)
            val out = ArrayList<SecretRule>()
            val invalid = ArrayList<String>()

            val ruleArr = root.getJSONArray("rules")
            for (i in 0 until ruleArr.length()) {
                val o = ruleArr.getJSONObject(i)
                val id = o.getString("id")
                val level = PrepLevel.of(o.optString("level")) ?: run { invalid += id; continue }
                val kind = when (o.optString("kind")) {
                    "filename" -> RuleKind.FILENAME
                    "path" -> RuleKind.PATH
                    "content" -> RuleKind.CONTENT
                    else -> { invalid += id; continue }
                }
                val severity = if (o.optString("severity") == "warn") HitSeverity.WARN else HitSeverity.BLOCK
                val pattern = compile(o.optString("regex")) ?: run { invalid += id; continue }
                val pathFilter = (if (o.isNull("path_filter")) "" else o.optString("path_filter"))
                    .takeIf { it.isNotBlank() }
                    ?.let { compile(it) ?: run { invalid += id; continue } }
                out += SecretRule(
                    id, level, severity, kind, pattern, pathFilter,
                    description = o.optString("description"),
                    action = o.optString("action"),
                    placeholder = o.optString("placeholder").takeIf { !o.isNull("placeholder") },
                )
            }

            val app = HashMap<String, AppFinding>()
            root.optJSONArray("app_level_findings")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val id = o.optString("id")
                    val level = PrepLevel.of(o.optString("level")) ?: PrepLevel.L0
                    val severity = if (o.optString("severity") == "warn") HitSeverity.WARN else HitSeverity.BLOCK
                    app[id] = AppFinding(id, level, severity, o.optString("description"))
                }
            }

            // Lowercased once so matching a binary extension needs no per-file conversion.
            fun loweredSet(arr: JSONArray?): Set<String> {
                if (arr == null) return emptySet()
                val s = HashSet<String>()
                for (i in 0 until arr.length()) s += arr.optString(i).lowercase()
                return s
            }

            val scan = root.optJSONObject("scan")
            val limits = ScanLimits(
                maxScanBytesPerFile = scan?.optInt("max_scan_bytes_per_file", 5 * 1024 * 1024) ?: 5 * 1024 * 1024,
                chunkOverlapBytes = scan?.optInt("chunk_overlap_bytes", 8 * 1024) ?: 8 * 1024,
                maxTotalScanBytes = scan?.optLong("max_total_scan_bytes_per_archive", 200L * 1024 * 1024) ?: 200L * 1024 * 1024,
                maxFilesPerArchive = scan?.optInt("max_files_per_archive", 20_000) ?: 20_000,
                maxHitsPerFile = scan?.optInt("max_hits_reported_per_file", 50) ?: 50,
                binarySniffBytes = scan?.optJSONObject("binary_sniff")?.optInt("bytes", 8 * 1024) ?: 8 * 1024,
                binaryExtensions = loweredSet(scan?.optJSONObject("binary_skip")?.optJSONArray("extensions")),
            )

            return SecretRules(
                rulesVersion = root.optString("rules_version"),
                guideVersion = root.optString("guide_version"),
                rules = out,
                appFindings = app,
                limits = limits,
                invalidRules = invalid,
                count = CountRule.parse(scan, binaryExtensions = limits.binaryExtensions),
            )
        }

        /** Compiles [regex]; null when it is empty or has a syntax error. */
        private fun compile(regex: String): Pattern? = try {
            if (regex.isNotEmpty()) Pattern.compile(regex) else null
        } catch (_: PatternSyntaxException) {
            null
        }
    }
}
