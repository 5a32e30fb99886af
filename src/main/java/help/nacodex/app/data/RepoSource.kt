package help.nacodex.app.data

import help.nacodex.app.repo.GitHubUrl

/**
 * A GitHub repo stored as `(owner, repo, sha)`.
 *
 * [sha] is the normalized (lowercase) commit sha; it is empty when the source carried no
 * recognizable sha. [ref] keeps the human display form (a branch/tag or the sha itself).
 */
data class RepoSource(
    val owner: String,
    val name: String,
    /** lowercase commit sha ("" if none) */
    val sha: String,
    /** display ref — branch/tag or the sha */
    val ref: String = "",
    val isPrivate: Boolean = false,
) {
    @JvmName("isPrivateFn") fun isPrivate(): Boolean = isPrivate

    /** `owner/repo` */
    val fullName: String get() = "$owner/$name"

    /** the 7-char display prefix of [sha] */
    val shortSha: String get() = sha.take(SHORT_SHA)

    /** `"GitHub: owner/repo @ <short>"` for a row */
    val label: String get() = "GitHub: $fullName" + if (sha.isNotBlank()) " @ $shortSha" else ""

    /** the link-out URL — pinned to the commit when [sha] is a valid sha */
    val browserUrl: String
        get() = GitHubUrl.canonical(owner, name) + if (GitHubUrl.isSha(sha)) "/tree/$sha" else ""

    companion object {
        const val TYPE = "github"

        /** display-prefix length of a sha */
        const val SHORT_SHA = 7

        /**
         * Validate + normalize a parsed source: null for an unknown type, an invalid owner or an
         * invalid repo name. A blank type counts as GitHub; an invalid or blank sha is stored as "".
         */
        fun of(
            type: String,
            owner: String,
            name: String,
            sha: String,
            ref: String = "",
            isPrivate: Boolean = false,
        ): RepoSource? {
            if (type.isNotBlank() && !type.equals(TYPE, ignoreCase = true)) return null
            if (!GitHubUrl.isOwner(owner) || !GitHubUrl.isName(name)) return null
            val s = when {
                GitHubUrl.isSha(sha) -> sha.lowercase()
                else -> ""
            }
            return RepoSource(owner, name, s, ref, isPrivate)
        }
    }
}
