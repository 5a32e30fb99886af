/*
 * Immutable record of one evaluation verdict, with its score, text explanations and flags.
 */
package help.nacodex.app.data

import java.math.BigDecimal

/**
 * Tier and cost are nullable, and the last three fields default to empty or zero.
 */
data class EvalProposal(
    val accept: Boolean,
    val score: Int,
    val tier: ContributionTier?,
    val summary: String,
    val reason: String,
    val rationale: String,
    val novelty: String,
    val relatedBlocks: List<String>,
    val guideFeedback: List<String>,
    val injectionAttempt: Boolean,
    val costUsd: BigDecimal?,
    val sweep: String = "",
    val procedureIssues: List<String> = emptyList(),
    val discoveryCount: Int = 0,
)
