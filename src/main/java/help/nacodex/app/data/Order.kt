package help.nacodex.app.data

import java.math.BigDecimal

/** One audit order. */
data class Order(
    val id: String,
    val status: OrderStatus,
    val type: String,
    val scope: List<String>,
    val depth: String,
    val fileCount: Int,
    val sizeKb: Long,
    val costCr: Long,
    val costUsd: BigDecimal,
    val paidAmount: BigDecimal?,
    val paidCurrency: PayCurrency?,
    val txSignature: String?,
    val submittedAtMs: Long?,
    val startedAtMs: Long?,
    val finishedAtMs: Long?,
    val complianceScore: Int?,
    val severityCounts: SeverityCounts?,
    val deliverables: List<String>,
    val updatedAtMs: Long,
    // Submit-flow selections: area IDs and the reserving tier.
    val areas: List<String> = emptyList(),
    val depthId: String = "",
    // Upload size and the tier/prep level chosen for it.
    val sizeBytes: Long = 0L,
    val sizeTier: String = "",
    val prepLevel: String = "",
    // Sandbox scan results split into blocked and warned counts.
    val scanBlocked: Int = 0,
    val scanWarned: Int = 0,
    val customerNote: String = "",
    val wallet: String = "",
    // Repo root on the server.
    val serverPath: String = "",
    // Order event log and verdict.
    val timeline: List<OrderEvent> = emptyList(),
    val verdict: String = "",
    // Display bucket; defaults to the one derived from the raw status.
    val display: DisplayStatus = DisplayStatus.from(status),
    // Live run-console fields (null/empty until a tool runs).
    val run: OrderRun? = null,
    val stalled: Boolean = false,
    val source: RepoSource? = null,
    val runConsoleTail: String = "",
    val autopilot: AutopilotState? = null,
    // Account used for this order and whether it was forced.
    val accountUsed: String = "",
    val accountForced: Boolean = false,
)
