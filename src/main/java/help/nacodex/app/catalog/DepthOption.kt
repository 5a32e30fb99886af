package help.nacodex.app.catalog

data class DepthOption(
    val id: String,
    val label: String,
    val effort: String,
    val beDepth: String,            // what is sent to the bridge
    val isDefault: Boolean,
    val enabled: Boolean,
    val desc: String,
)
