package help.nacodex.app.screens

class ResultActivityLoadClosure1x1 internal constructor(private val activity: ResultActivity) :
    () -> Unit {

    override fun invoke() {
        activity.load()
    }
}
