package help.nacodex.app.data

/** Outcome of a repo verification and the sha it was checked against. */
data class RepoVerify(val verified: Boolean, val checkedSha: String)
