/*
 * Suspends for 1500 ms and then calls renderDraft(); cancelling the coroutine during the delay
 * skips the render.
 */
package help.nacodex.app.screens

import kotlinx.coroutines.delay

/**
 * Renders the draft again after 1.5 seconds.
 */
internal suspend fun OrderDetailActivity.renderDraftLater() {
    delay(1500)
    renderDraft()
}
