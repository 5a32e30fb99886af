package help.nacodex.app.auth

/** A signed-in session: the wallet, the service's token and what it says of the user. */
data class NxSession(
    val wallet: String,
    val token: String,
    val userId: String,
    val tier: String,
    val label: String,
    val expiresAtMs: Long,
    /** The [Wallets] type the wallet was connected with. */
    val walletType: String,
    val devMode: Boolean,
)
