package help.nacodex.app.data

/** The status badges shown for a contribution. */
enum class ContributionBadge {
    SUBMITTED,
    IN_REVIEW,
    ACCEPTED,
    NOT_ACCEPTED,
}
