package help.nacodex.app.screens

/** Customer-facing status steps. */
enum class CustomerStep { PAID, RECEIVED, QUEUED, RUNNING, REVIEW, DELIVERED, FAILED, REFUNDED }
