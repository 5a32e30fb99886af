package help.nacodex.app.data

/** One page of the admin console's cursor-paged lists. */
data class AdminPage<T>(val items: List<T>, val next: String?)
