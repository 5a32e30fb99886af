package help.nacodex.app.data

import java.util.Locale

/**
 * Vocabulary of the main progress display.
 * Garbage/unknown is null; [RUNNING] is the neutral default when derived from the order status.
 * RECEIVED/QUEUED/RUNNING/REVIEW are an open stage.
 */
enum class DisplayStatus(val wire: String) {
    PAID("paid"),
    AWAITING_CODE("awaiting_code"),
    RECEIVED("received"),
    QUEUED("queued"),
    RUNNING("running"),
    REVIEW("review"),
    DELIVERED("delivered"),
    FAILED("failed"),
    REFUNDED("refunded");

    /** An open stage. */
    val isOpen: Boolean
        get() = this == RECEIVED || this == QUEUED || this == RUNNING || this == REVIEW

    companion object {
        /** The backend's vocabulary; garbage/unknown is null. */
        fun of(wire: String?): DisplayStatus? {
            val raw = wire?.trim()?.lowercase(Locale.ROOT) ?: return null
            if (raw.isEmpty()) return null
            return entries.firstOrNull { it.wire == raw }
        }

        /** Default from the order status when display is not set. */
        fun from(status: OrderStatus): DisplayStatus = when (status) {
            OrderStatus.PAID -> PAID
            OrderStatus.AWAITING_CODE -> AWAITING_CODE
            OrderStatus.RECEIVED -> RECEIVED
            OrderStatus.QUEUED, OrderStatus.STAGING -> QUEUED
            OrderStatus.PROCESSING, OrderStatus.SYNTHESIS, OrderStatus.FORMATTING, OrderStatus.UNKNOWN ->
                RUNNING
            OrderStatus.DELIVERED -> DELIVERED
            OrderStatus.FAILED, OrderStatus.USER_CANCELED -> FAILED
            OrderStatus.REFUNDED -> REFUNDED
        }

        /** The backend's display (takes priority), else the default from [status]. */
        fun resolve(displayWire: String?, status: OrderStatus): DisplayStatus =
            of(displayWire) ?: from(status)
    }
}
