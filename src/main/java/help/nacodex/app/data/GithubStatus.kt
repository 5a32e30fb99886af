package help.nacodex.app.data

/** The user's GitHub connection and its repositories. */
data class GithubStatus(
    val connected: Boolean,
    val expired: Boolean,
    val login: String,
    val repositories: List<String>,
    val truncated: Boolean,
)
