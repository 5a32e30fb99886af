package help.nacodex.app.ui

/** 时间线节点三态。 */
enum class StepState { DONE, ACTIVE, TODO }
