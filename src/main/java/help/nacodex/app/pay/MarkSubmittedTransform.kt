/*
 * Moves a draft to SUBMITTED from any state and records the given audit id, keeping every other
 * field.
 */
package help.nacodex.app.pay

internal class MarkSubmittedTransform(private val auditId: String) : (OrderDraftStore.Draft) -> OrderDraftStore.Draft {
    override fun invoke(it: OrderDraftStore.Draft): OrderDraftStore.Draft {
        return it.copy(
            state = OrderDraftStore.State.SUBMITTED,
            auditId = auditId,
        )
    }
}
