package help.nacodex.app.net

import help.nacodex.app.data.Finding

/** Sort key for report findings: the severity's ordinal. */
internal object NxJsonFindingsBySeverity : (Finding) -> Comparable<*> {
    override fun invoke(f: Finding): Comparable<*> = f.severity.ordinal
}
