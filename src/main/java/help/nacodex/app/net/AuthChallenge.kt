package help.nacodex.app.net

/** Sign-in challenge: a nonce plus an optional sign-in message. */
data class AuthChallenge(
    val nonce: String,
    val message: String?,
) {
    fun bytesToSign(wallet: String, domain: String = SIGN_IN_DOMAIN): ByteArray {
        // The full message is signed only when it names this wallet, nonce and domain; otherwise the bare nonce.
        val canonical =
            message?.takeIf { text ->
                text.startsWith("$domain wants you to sign in with your Solana account:\n$wallet\n") &&
                    text.lines().any { it == "Nonce: $nonce" } &&
                    text.lines().any { it == "URI: https://$domain" }
            }
        return canonical?.toByteArray(Charsets.UTF_8)
            ?: nonce.toByteArray(Charsets.UTF_8)
    }

    companion object {
        const val SIGN_IN_DOMAIN = "signin.example"
    }
}
