package help.nacodex.app.net

import help.nacodex.app.data.GithubConfirmed
import help.nacodex.app.data.GithubConnect
import help.nacodex.app.data.GithubStatus
import org.json.JSONArray
import org.json.JSONObject

/** Parsers for the GitHub connection responses and the browser return link. */
object GithubJson {
    /** `nacodexhelp://github-return#...` — the browser's return link. */
    sealed class Return {
        /** `#failed` — still a `Return`, not `Invalid`: the browser got back. */
        object Failed : Return()
        /**
         * Holds the 32-character id taken from a `#p=` fragment.
         */
        data class Pending(val id: String) : Return()
        object Invalid : Return()
    }

    fun status(o: JSONObject): GithubStatus {
        // A missing repositories array gives an empty list, and blank entries are dropped: ["a",
        // ""] yields ["a"].
        val a: JSONArray? = o.optJSONArray("repositories")
        return GithubStatus(
            o.optBoolean("connected", false),
            o.optBoolean("expired", false),
            NxJson.str(o, "login"),
            a?.let { arr ->
                (0 until arr.length()).map { arr.optString(it) }.filter { !it.isBlank() }
            } ?: emptyList(),
            o.optBoolean("truncated", false),
        )
    }

    fun connect(o: JSONObject): GithubConnect {
        val authorize = NxJson.str(o, "authorize_url")
        val install = NxJson.str(o, "install_url")
        // The require message names the field that failed the check.
        require(isGithub(authorize)) { "authorize_url" }
        require(isGithub(install)) { "install_url" }
        return GithubConnect(authorize, install)
    }

    /**
     * A missing repositories count becomes 0.
     */
    fun confirmed(o: JSONObject): GithubConfirmed =
        GithubConfirmed(
            NxJson.str(o, "login"),
            NxJson.intOrNull(o, "repositories") ?: 0,
        )

    /** Plain prefix check: only `https://github.com/` URLs are accepted. */
    fun isGithub(url: String): Boolean =
        url.startsWith("https://github.com/")

    // ---- pending id ----

    /** Pending ids: exactly 32 characters of `[A-Za-z0-9_-]`. */
    private val PENDING_RE = Regex("^[A-Za-z0-9_-]{32}$")

    /**
     * `failed` must match the whole fragment. `p=` followed by only 31 characters fails the regex
     * and gives Invalid.
     */
    fun returnOf(scheme: String?, host: String?, fragment: String?): Return {
        if (scheme != "nacodexhelp" || host != "github-return") return Return.Invalid
        if (fragment == null) return Return.Invalid
        if (fragment == "failed") return Return.Failed
        if (!fragment.startsWith("p=")) return Return.Invalid
        val id = fragment.removePrefix("p=")
        return if (PENDING_RE.matches(id)) Return.Pending(id) else Return.Invalid
    }
}
