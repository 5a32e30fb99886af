/*
 * Immutable value pairing a GitHub login with a repository count.
 */
package help.nacodex.app.data

data class GithubConfirmed(val login: String, val repositories: Int)
