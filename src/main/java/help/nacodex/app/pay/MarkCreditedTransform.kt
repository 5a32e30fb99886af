/*
 * Moves a signed, signing or refused draft to CREDITED with an empty fail code; other drafts come
 * back unchanged.
 */
package help.nacodex.app.pay

internal val MarkCreditedTransform: (OrderDraftStore.Draft) -> OrderDraftStore.Draft = {
    if (it.state == OrderDraftStore.State.SIGNED || it.state == OrderDraftStore.State.SIGNING || it.state == OrderDraftStore.State.REFUSED)
        it.copy(
            state = OrderDraftStore.State.CREDITED,
            failCode = "",
        )
    else it
}
