package help.nacodex.app.data

/** A human-labelled value with an optional description. */
data class Labelled(val key: String, val label: String, val desc: String = "")
