/*
 * Marks a draft FAILED and stores the reason as its fail code, except that drafts already CREDITED
 * or SUBMITTED are returned untouched.
 */
package help.nacodex.app.pay

internal class MarkFailedTransform(private val reason: String) : (OrderDraftStore.Draft) -> OrderDraftStore.Draft {
    override fun invoke(it: OrderDraftStore.Draft): OrderDraftStore.Draft {
        if (it.state == OrderDraftStore.State.CREDITED || it.state == OrderDraftStore.State.SUBMITTED) return it
        return it.copy(
            state = OrderDraftStore.State.FAILED,
            failCode = reason,
        )
    }
}
