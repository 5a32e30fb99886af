/*
 * Holds one sign-in attempt, with an optional time.
 */
package help.nacodex.app.data

data class AdminSignin(
    val atMs: Long?,
    val outcome: String,
    val form: String,
    val client: String,
) {
    /**
     * The match is case-sensitive, so any other outcome gives false.
     */
    val ok: Boolean get() = outcome == "ok"
}
