package help.nacodex.app.repo

/**
 * Errors of the repository flow, each with its code.
 */
enum class RepoError(val code: String) {
    NOT_FOUND("repo_not_found"),
    PRIVATE_OR_MISSING("repo_private_or_missing"),
    TOO_LARGE("repo_too_large"),
    TOO_LARGE_USE_ZIP("repo_too_large_use_zip"),
    NOT_VERIFIED("not_verified"),
    GITHUB_UNAVAILABLE("github_unavailable");

    /** Whether using a zip is the way ahead. */
    val useZip: Boolean
        get() = this == PRIVATE_OR_MISSING || this == TOO_LARGE || this == TOO_LARGE_USE_ZIP

    val retryable: Boolean get() = this == GITHUB_UNAVAILABLE || this == NOT_VERIFIED

    companion object {
        fun of(code: String?): RepoError? = entries.find { it.code == code }
    }
}
