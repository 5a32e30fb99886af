package help.nacodex.app.screens

import help.nacodex.app.flow.PayRunner
import kotlinx.coroutines.CoroutineScope

internal class CheckoutActivityCollectPayState(
    private val activity: CheckoutActivity,
) : suspend (CoroutineScope) -> Unit {

    // Forwards every payment state to the activity; never returns
    override suspend fun invoke(scope: CoroutineScope) {
        PayRunner.state.collect { value ->
            activity.onPayState(value)
        }
    }
}
