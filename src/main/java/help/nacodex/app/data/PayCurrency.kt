package help.nacodex.app.data

// a payment currency; [of] looks one up by key, ignoring case
enum class PayCurrency(val key: String) {
    USDC("USDC"),
    SOL("SOL"),
    SKR("SKR");

    companion object {
        fun of(key: String): PayCurrency? = entries.firstOrNull { it.key.equals(key, ignoreCase = true) }
    }
}
