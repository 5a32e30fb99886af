package help.nacodex.app.ui

/** The three states of a timeline node. */
enum class StepState { DONE, ACTIVE, TODO }
