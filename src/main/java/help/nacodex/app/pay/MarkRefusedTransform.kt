/*
 * Marks a draft REFUSED with the reason as its fail code, but only from SIGNED or REFUSED, so a
 * repeat refusal just overwrites the reason.
 */
package help.nacodex.app.pay

internal class MarkRefusedTransform(private val reason: String) : (OrderDraftStore.Draft) -> OrderDraftStore.Draft {
    override fun invoke(it: OrderDraftStore.Draft): OrderDraftStore.Draft {
        if (it.state != OrderDraftStore.State.SIGNED && it.state != OrderDraftStore.State.REFUSED) return it
        return it.copy(
            state = OrderDraftStore.State.REFUSED,
            failCode = reason,
        )
    }
}
