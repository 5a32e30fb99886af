package help.nacodex.app.prep

/** The prep manifest found in the zip: none, not parseable, below the chosen level, or fine. */
enum class ManifestState { MISSING, UNREADABLE, LEVEL_LOW, OK }
