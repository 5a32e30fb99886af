package help.nacodex.app.catalog

/** Scorciatoia-componimento: imposta un insieme di aree (non è un modulo). */
data class CatalogPreset(
    val id: String,
    val title: String,
    val composedOf: List<String>,   // may include "full"
)
