package help.nacodex.app.pay

private class MarkSignedTransform(
    private val signature: String,
) : (OrderDraftStore.Draft) -> OrderDraftStore.Draft {
    override fun invoke(it: OrderDraftStore.Draft): OrderDraftStore.Draft {
        return it.copy(
            state = OrderDraftStore.State.SIGNED,
            signature = signature,
            signedAt = System.currentTimeMillis(),
        )
    }
}
