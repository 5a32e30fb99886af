package help.nacodex.app.ui

/**
 * 타임라인 레일 한 칸 — 단계 이름, 시각, 메모, 진행 상태와 실패 여부.
 */
data class TimelineStep(val name: String, val time: String, val note: String, val state: StepState, val failed: Boolean = false)
