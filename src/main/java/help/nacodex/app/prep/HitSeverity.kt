package help.nacodex.app.prep

/** How a prep hit weighs: BLOCK refuses the upload, WARN asks for a confirmation. */
enum class HitSeverity { BLOCK, WARN }
