package help.nacodex.app.data

/**
 * One row of the History tab's contribution history section.
 *
 * @property kind `audit_discovery` for an audit's own discovery rather than a submitted
 *   contribution.
 */
data class AdminHistoryContribution(
    val row: AdminContribution,
    val kind: String,
    val decidedAtMs: Long?,
) {
    val isAuditDiscovery: Boolean get() = kind == "audit_discovery"
}
