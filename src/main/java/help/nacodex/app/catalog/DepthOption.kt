package help.nacodex.app.catalog

data class DepthOption(
    val id: String,
    val label: String,
    val effort: String,
    val beDepth: String,            // ciò che parte al ponte
    val isDefault: Boolean,
    val enabled: Boolean,
    val desc: String,
)
