package help.nacodex.app.data

/** Receipt for a submitted order: its audit id, current status and the credit held for it. */
data class SubmitReceipt(
    val auditId: String,
    val status: OrderStatus,
    val heldCr: Long
)
