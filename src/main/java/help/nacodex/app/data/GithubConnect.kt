/*
 * Immutable value pairing an authorize URL string with an install URL string.
 */
package help.nacodex.app.data

data class GithubConnect(val authorizeUrl: String, val installUrl: String)
