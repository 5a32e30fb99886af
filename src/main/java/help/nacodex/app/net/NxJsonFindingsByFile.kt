package help.nacodex.app.net

import help.nacodex.app.data.Finding

/** Sort key for report findings: the file name. */
internal object NxJsonFindingsByFile : (Finding) -> Comparable<*>? {
    override fun invoke(f: Finding): Comparable<*>? = f.file
}
