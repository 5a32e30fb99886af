package help.nacodex.app.pay

// State updates are ignored.
private val FreeOrderStateCallback: (NxPay.State) -> Unit = {}
