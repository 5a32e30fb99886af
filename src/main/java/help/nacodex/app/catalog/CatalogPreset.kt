package help.nacodex.app.catalog

/** Composition shortcut: sets a group of areas (it is not a module). */
data class CatalogPreset(
    val id: String,
    val title: String,
    val composedOf: List<String>,   // may include "full"
)
