package help.nacodex.app.data

import java.util.Locale

/** Contribution tier. MAJOR = major, MEDIUM = medium, MINOR = minor, NONE = "null". */
enum class ContributionTier(val wire: String) {
    MAJOR("major"), MEDIUM("medium"), MINOR("minor"), NONE("null");

    companion object {
        fun of(wire: String?): ContributionTier? =
            wire?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }
                ?.let { raw -> entries.firstOrNull { it.wire == raw } }
    }
}
