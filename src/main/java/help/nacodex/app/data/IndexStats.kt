package help.nacodex.app.data

/** Counts from an indexing run. */
data class IndexStats(val indexesCreated: Int, val indexesUpdated: Int, val familiesTouched: Int)
