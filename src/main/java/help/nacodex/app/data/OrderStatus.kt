package help.nacodex.app.data

/**
 * Backend order status, keyed by its wire value.
 *
 * Terminal: delivered, failed, refunded, user_canceled (legacy `canceled`/`cancelled` wires also
 * resolve to user_canceled, see [of]).
 */
enum class OrderStatus(val wire: String) {
    PAID("paid"),
    AWAITING_CODE("awaiting_code"),
    RECEIVED("received"),
    QUEUED("queued"),
    STAGING("staging"),
    PROCESSING("processing"),
    SYNTHESIS("synthesis"),
    FORMATTING("formatting"),
    DELIVERED("delivered"),
    FAILED("failed"),
    REFUNDED("refunded"),
    /** Canceled by the user; a legacy `canceled`/`cancelled` wire resolves here too. */
    USER_CANCELED("user_canceled"),
    /** Unrecognized wire. */
    UNKNOWN(""),
    ;

    /** Terminal statuses end the order flow. */
    val isTerminal: Boolean get() = this == DELIVERED || this == FAILED || this == REFUNDED || this == USER_CANCELED
    /** Coarse phase of this status. */
    val phase: OrderPhase
        get() = when (this) {
            PAID -> OrderPhase.PAID
            AWAITING_CODE -> OrderPhase.AWAITING_CODE
            RECEIVED -> OrderPhase.RECEIVED
            QUEUED, STAGING -> OrderPhase.CHECKING
            PROCESSING, SYNTHESIS, FORMATTING -> OrderPhase.RUNNING
            UNKNOWN -> OrderPhase.RUNNING
            DELIVERED -> OrderPhase.DELIVERED
            FAILED, REFUNDED, USER_CANCELED -> OrderPhase.FAILED
        }

    companion object {
        /** Parse a wire (trimmed, case-insensitive), or [UNKNOWN]. `completed` maps to [DELIVERED];
         *  `canceled`, `cancelled` and `user_cancelled` map to [USER_CANCELED]. */
        fun of(wire: String): OrderStatus {
            val w = wire.trim().lowercase()
            if (w == "completed") return DELIVERED
            if (w == "canceled" || w == "cancelled" || w == "user_cancelled") return USER_CANCELED
            return entries.firstOrNull { it != UNKNOWN && it.wire == w } ?: UNKNOWN
        }
    }
}
