package help.nacodex.app.pay

// State updates are ignored.
private val ResumeVerifyStateCallback: (NxPay.State) -> Unit = {}
