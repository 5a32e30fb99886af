/*
 * Moves a draft to SIGNED from any state, storing the given signature and the current wall-clock
 * time in milliseconds as signedAtMs.
 */
package help.nacodex.app.pay

internal class MarkSignedTransform(
    private val signature: String,
) : (OrderDraftStore.Draft) -> OrderDraftStore.Draft {
    override fun invoke(it: OrderDraftStore.Draft): OrderDraftStore.Draft {
        return it.copy(
            state = OrderDraftStore.State.SIGNED,
            txSignature = signature,
            signedAtMs = System.currentTimeMillis(),
        )
    }
}
