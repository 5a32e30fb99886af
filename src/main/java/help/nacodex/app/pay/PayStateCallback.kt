package help.nacodex.app.pay

// State updates are ignored.
private val PayStateCallback: (NxPay.State) -> Unit = {}
