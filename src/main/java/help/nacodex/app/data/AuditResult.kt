package help.nacodex.app.data

/**
 * The structured result of an audit. `complianceScore` and `fullReportUrl` may be null;
 * `reportMarkdown` defaults to null when the body is not returned.
 */
data class AuditResult(
    val auditId: String,
    val generatedAt: String,
    val serviceVersion: String,
    val complianceScore: Int?,
    val verdict: String,
    val scopeEvaluated: List<String>,
    val depth: String,
    val filesAudited: Int,
    val sizeKb: Long,
    val counts: SeverityCounts,
    val findings: List<Finding>,
    val fullReportUrl: String?,
    val reportMarkdown: String? = null,
)
