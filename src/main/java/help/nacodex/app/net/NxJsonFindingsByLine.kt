package help.nacodex.app.net

import help.nacodex.app.data.Finding

/** Sort key for report findings: the line number, 0 when absent. */
internal object NxJsonFindingsByLine : (Finding) -> Comparable<*> {
    override fun invoke(f: Finding): Comparable<*> = f.line ?: 0
}
