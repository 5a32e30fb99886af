package help.nacodex.app.screens

import help.nacodex.app.data.DisplayStatus
import help.nacodex.app.ui.StepState

object OrderSteps {
    private val path = listOf(
        CustomerStep.PAID,
        CustomerStep.RECEIVED,
        CustomerStep.QUEUED,
        CustomerStep.RUNNING,
        CustomerStep.REVIEW,
        CustomerStep.DELIVERED,
    )

    fun plan(d: DisplayStatus, reached: Set<DisplayStatus> = emptySet()): List<StepPlan> {
        val failureBranch = d == DisplayStatus.FAILED || d == DisplayStatus.REFUNDED
        if (failureBranch) {
            // A failed or refunded order always shows PAID and RECEIVED as done, plus
            // every later step it reached before failing.
            val completed = mutableListOf(CustomerStep.PAID, CustomerStep.RECEIVED)
            if (DisplayStatus.QUEUED in reached) {
                completed += CustomerStep.QUEUED
            }
            if (DisplayStatus.RUNNING in reached) {
                completed += CustomerStep.RUNNING
            }
            if (DisplayStatus.REVIEW in reached) {
                completed += CustomerStep.REVIEW
            }
            completed += CustomerStep.FAILED
            if (d == DisplayStatus.REFUNDED) {
                completed += CustomerStep.REFUNDED
            }
            // Only the FAILED step is marked as the failure branch, even when
            // REFUNDED follows it.
            return completed.map {
                StepPlan(it, StepState.DONE, failed = it == CustomerStep.FAILED)
            }
        }
        val activeIndex = when (d) {
            DisplayStatus.QUEUED -> 2
            DisplayStatus.RUNNING -> 3
            DisplayStatus.REVIEW -> 4
            DisplayStatus.PAID, DisplayStatus.AWAITING_CODE, DisplayStatus.RECEIVED -> 1
            else -> path.size // DELIVERED: every step is done
        }
        return path.mapIndexed { i, step ->
            StepPlan(
                step,
                when {
                    i < activeIndex -> StepState.DONE
                    i == activeIndex -> StepState.ACTIVE
                    else -> StepState.TODO
                },
            )
        }
    }
}
