package help.nacodex.app.data

import java.util.Locale

/**
 * Лексикон головного прогресу.
 * Мусор/невідомий — null; [RUNNING] — нейтральний дефолт деривації зі статусу замовлення.
 * RECEIVED/QUEUED/RUNNING/REVIEW — відкритий етап.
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

    /** Відкритий етап. */
    val isOpen: Boolean
        get() = this == RECEIVED || this == QUEUED || this == RUNNING || this == REVIEW

    companion object {
        /** Лексикон бекенда; мусор/невідомий — null. */
        fun of(wire: String?): DisplayStatus? {
            val raw = wire?.trim()?.lowercase(Locale.ROOT) ?: return null
            if (raw.isEmpty()) return null
            return entries.firstOrNull { it.wire == raw }
        }

        /** Дефолт за статусом замовлення, коли display не заданий. */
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

        /** Бекендовий display (у пріоритеті), інакше дефолт із [status]. */
        fun resolve(displayWire: String?, status: OrderStatus): DisplayStatus =
            of(displayWire) ?: from(status)
    }
}
