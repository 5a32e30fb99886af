/*
 * Carries an issued sign-in token with its user, tier, label and expiry.
 */
package help.nacodex.app.net

data class AuthGrant(
    val token: String,
    val userId: String,
    val tier: String,
    val label: String,
    val expiresAtMs: Long,
)
