package help.nacodex.app.prep

import java.util.regex.Pattern

/**
 * One rule from the manifest's `rules[]`. [pathFilter] is a rule's optional path scope.
 */
class SecretRule(
    val id: String,
    val level: PrepLevel,
    val severity: HitSeverity,
    val kind: RuleKind,
    val pattern: Pattern,
    val pathFilter: Pattern?,
    val description: String,
    val action: String,
    val placeholder: String?,
)
