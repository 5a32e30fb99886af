package help.nacodex.app.prep

/**
 * Why the rule fired.
 */
enum class RuleKind { FILENAME, PATH, CONTENT }
