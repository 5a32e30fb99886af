package help.nacodex.app.data

/** An alert about one of the user's items. */
data class NotificationItem(
    val id: String,
    val kind: NotificationKind,
    val title: String,
    val body: String,
    val targetId: String,
    val atMs: Long,
    val read: Boolean,
)
