package help.nacodex.app.data

// coarse progress bucket that order statuses map onto
enum class OrderPhase { PAID, AWAITING_CODE, RECEIVED, CHECKING, RUNNING, DELIVERED, FAILED }
