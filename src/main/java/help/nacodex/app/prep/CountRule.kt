package help.nacodex.app.prep

import org.json.JSONObject

/**
 * Archive pre-count rule from the manifest's `count` section: tells which
 * archive entries are skipped or refused, and why.
 */
class CountRule(
    /** Rule id from the manifest. */
    val ruleId: String,
    val dirs: Set<String>,
    val nestedSuffixes: List<String>,
    val maxFileBytes: Long,
    val binaryExtensions: Set<String>,
) {
    /**
     * The reason an archive entry is skipped or refused — null = counted.
     * Empty, absolute, backslash, control-character or empty/"."/".."
     * segment paths are "unsafe_path"; symlinks are reported as "symlink".
     */
    fun reason(name: String, size: Long, symlink: Boolean): String? {
        if (name.isEmpty() || name.startsWith("/")) return "unsafe_path"
        if (name.contains('\\')) return "unsafe_path"
        if (name.any { it.code < 0x20 || it.code == 0x7F }) return "unsafe_path"
        val segments = name.split('/')
        if (segments.any { it.isEmpty() || it == "." || it == ".." }) return "unsafe_path"
        val fileName = segments.last()
        for (i in 0 until segments.size - 1) {
            if (segments[i] in dirs) return "vendored_or_build"
        }
        if (symlink) return "symlink"
        val lower = fileName.lowercase()
        if (nestedSuffixes.any { lower.endsWith(it) }) return "nested_archive"
        val ext = fileName.substringAfterLast('.', "").lowercase()
        if (ext in binaryExtensions) return "binary"
        if (size > maxFileBytes) return "file_too_large"
        return null
    }

    companion object {
        /**
         * null = missing or malformed `count` rule in the manifest.
         */
        fun parse(scan: JSONObject?, binaryExtensions: Set<String>): CountRule? {
            val cr = scan?.optJSONObject("count") ?: return null
            val ruleId = cr.optString("rule_id")
            val dirArr = cr.optJSONArray("excluded_dirs") ?: return null
            val sufArr = cr.optJSONArray("nested_archive_suffixes") ?: return null
            val maxBytes = cr.optLong("max_file_bytes", -1L)
            if (ruleId.isEmpty() || maxBytes <= 0 || binaryExtensions.isEmpty()) return null
            val dirs = (0 until dirArr.length()).map { dirArr.optString(it) }
                .filter { it.isNotEmpty() }.toSet()
            val suffixes = (0 until sufArr.length())
                .map { sufArr.optString(it).lowercase() }.filter { it.isNotEmpty() }
            return CountRule(ruleId, dirs, suffixes, maxBytes, binaryExtensions)
        }
    }
}
