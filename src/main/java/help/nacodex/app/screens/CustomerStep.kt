package help.nacodex.app.screens

/** Customer-facing status steps. */
internal enum class CustomerStep { PAID, RECEIVED, QUEUED, RUNNING, REVIEW, DELIVERED, FAILED, REFUNDED }
