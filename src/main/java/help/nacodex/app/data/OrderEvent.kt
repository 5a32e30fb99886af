package help.nacodex.app.data

/**
 * One status change in an order's history, with an optional timestamp and a note; [display]
 * defaults to the display status derived from [status].
 */
data class OrderEvent(val status: OrderStatus, val atMs: Long?, val note: String, val display: DisplayStatus = DisplayStatus.from(status))
