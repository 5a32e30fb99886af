package help.nacodex.app.data

/** Confirmation of a successful submit: the new contribution's id and status. */
data class ContributionReceipt(val id: String, val status: ContributionStatus)
