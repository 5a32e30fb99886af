/*
 * Carries one payment verification result for a transaction signature; omitted amounts default to
 * zero and flags to false.
 */
package help.nacodex.app.data

data class PaymentVerify(
    val state: State,
    val txSignature: String,
    val creditsAdded: Long = 0,
    val balanceCr: Long = 0,
    val duplicate: Boolean = false,
    val testMode: Boolean = false,
    val detail: String = "",
) {
    enum class State { CREDITED, NOT_FINALIZED }
}
