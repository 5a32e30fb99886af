package help.nacodex.app.auth

/** Step listener that does nothing. */
internal object IgnoreStep : (NxAuth.Step) -> Unit { override fun invoke(step: NxAuth.Step) {} }
