package help.nacodex.app.prep

/**
 * Why an upload is refused.
 */
enum class UploadRefusal { UNREADABLE, TOO_LARGE, NOTHING_TO_AUDIT, BLOCKED }
