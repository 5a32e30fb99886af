/*
 * Turns user-entered text into a GitHub owner, repository name and optional `tree` ref, or a
 * Problem saying why it cannot. `parse` trims the text, adds a scheme where none is given, parses
 * it as a URI, then checks the scheme, host, path segments and ref in that order, returning the
 * first failure as `Result.Bad`. The `is*` predicates hold the character rules and are public, so
 * the same checks can be applied elsewhere.
 */
package help.nacodex.app.repo

import java.net.URI
import java.net.URISyntaxException

/**
 * Parses links to GitHub repositories into owner, name and ref.
 *
 * The host is compared exactly and nothing is guessed about what an almost-URL
 * was meant to be.
 */
object GitHubUrl {

    private val HOSTS = setOf("github.com", "www.github.com")

    /**
     * One to 39 characters, starting and ending with a letter or digit, with hyphens allowed only
     * inside.
     */
    private val OWNER = Regex("[A-Za-z0-9](?:[A-Za-z0-9-]{0,37}[A-Za-z0-9])?")
    private val NAME = Regex("[A-Za-z0-9._-]{1,100}")
    private val SHA = Regex("[0-9a-fA-F]{40}")

    // Pages under github.com that are not someone's repository.
    private val RESERVED = setOf(
        "about", "apps", "codespaces", "collections", "contact", "enterprise",
        "events", "explore", "features", "issues", "join", "login", "logout",
        "marketplace", "new", "notifications", "organizations", "orgs",
        "pricing", "pulls", "search", "security", "settings", "site",
        "sponsors", "topics", "trending", "users",
    )

    // The canonical address of a repository.
    fun canonical(owner: String, name: String): String = "https://github.com/$owner/$name"

    /**
     * The reserved check ignores case, so "Settings" is refused like "settings".
     */
    fun isOwner(s: String): Boolean = OWNER.matches(s) && s.lowercase() !in RESERVED

    /**
     * A ".git" suffix fails here because `parse` strips one first, so "x.git.git" becomes "x.git"
     * and is refused.
     */
    fun isName(s: String): Boolean =
        NAME.matches(s) && s != "." && s != ".." && !s.endsWith(".git", ignoreCase = true)

    fun isSha(s: String): Boolean = SHA.matches(s)

    /**
     * Whether [s] is acceptable as the ref of a `tree` link.
     */
    fun isRef(s: String): Boolean {
        if (s.isEmpty() || s.length > 255) return false
        // For example "v1.0" passes, while "main.lock", "v1." and "feature/" fail.
        if (s.startsWith("/") || s.endsWith("/") || s.endsWith(".") || s.endsWith(".lock")) return false
        if (s.startsWith("-") || s.contains("..") || s.contains("//") || s.contains("@{") || s == "@") return false
        // Anything below '!' fails, which covers spaces and control characters.
        return s.all { it >= '!' && it != '\u007f' && it !in "~^:?*[\\" }
    }

    data class Parsed(val owner: String, val name: String, val ref: String) {
        /** The canonical address of this repository. */
        val url: String get() = canonical(owner, name)
    }

    enum class Problem { EMPTY, NOT_A_LINK, NOT_GITHUB, NO_REPO, BAD_OWNER, BAD_NAME, BAD_REF }

    sealed class Result {
        data class Ok(val repo: Parsed) : Result()
        data class Bad(val problem: Problem) : Result()
    }

    fun parse(input: String?): Result {
        val raw = input?.trim().orEmpty()
        if (raw.isEmpty()) return Result.Bad(Problem.EMPTY)
        if (raw.any { it.isWhitespace() }) return Result.Bad(Problem.NOT_A_LINK)

        if (raw.startsWith("git@", ignoreCase = true)) return Result.Bad(Problem.NOT_A_LINK)

        val look = if (!Regex("^[A-Za-z][A-Za-z0-9+.-]*://").containsMatchIn(raw)) {
            (if (BARE.matches(raw)) "https://github.com/" else "https://") + raw
        } else {
            raw
        }

        val parsed = try {
            URI(look)
        } catch (e: URISyntaxException) {
            return Result.Bad(Problem.NOT_A_LINK)
        }

        val scheme = parsed.scheme?.lowercase()
        if (scheme != "https" && scheme != "http") return Result.Bad(Problem.NOT_A_LINK)
        // Trimming the trailing dot lets the fully qualified "github.com." through.
        val host = parsed.host?.lowercase()?.trimEnd('.') ?: return Result.Bad(Problem.NOT_A_LINK)
        if (host !in HOSTS) return Result.Bad(Problem.NOT_GITHUB)
        // A userinfo or port is refused rather than stripped.
        if (parsed.rawUserInfo != null || parsed.port != -1) return Result.Bad(Problem.NOT_GITHUB)

        // Empty segments are dropped, so "/a//b/" gives [a, b]; the query and fragment are not
        // part of the path.
        val seg = parsed.path.orEmpty().split('/').filter { it.isNotEmpty() }
        if (seg.size < 2) return Result.Bad(Problem.NO_REPO)

        val owner = seg[0]
        var name = seg[1]
        if (name.endsWith(".git", ignoreCase = true)) name = name.dropLast(4)
        if (!isOwner(owner)) return Result.Bad(Problem.BAD_OWNER)
        if (!isName(name)) return Result.Bad(Problem.BAD_NAME)

        var ref = ""
        // The ref is rebuilt from every later segment, so ".../tree/feature/x" gives "feature/x".
        // Any other third segment, such as "issues", is ignored and leaves the ref empty.
        if (seg.size >= 4 && seg[2] == "tree") {
            ref = seg.drop(3).joinToString("/")
            if (!isRef(ref)) return Result.Bad(Problem.BAD_REF)
        } else if (seg.size == 3 && seg[2] == "tree") {
            // A "tree" link without a ref is refused.
            return Result.Bad(Problem.BAD_REF)
        }

        return Result.Ok(Parsed(owner, name, ref))
    }

    private val BARE = Regex("[A-Za-z0-9-]+/[A-Za-z0-9._-]+")
}
