package help.nacodex.app.screens

import help.nacodex.app.ui.StepState

/** The display plan of one [CustomerStep]: its badge [state] and whether it [failed]. */
data class StepPlan(
    val step: CustomerStep,
    val state: StepState,
    val failed: Boolean = false,
)
