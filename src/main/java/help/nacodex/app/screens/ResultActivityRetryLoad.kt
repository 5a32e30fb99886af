/*
 * Retry callback that reruns the result screen's load.
 */
package help.nacodex.app.screens

class ResultActivityRetryLoad internal constructor(private val activity: ResultActivity) :
    () -> Unit {

    override fun invoke() {
        activity.load()
    }
}
