/*
 * Lists the kinds of alert a notification can carry and sorts them into admin, audit and
 * contribution groups through boolean getters; ACCOUNT, REWARD and APP_UPDATE fall in none of
 * them.
 */
package help.nacodex.app.data

// kind of alert
enum class NotificationKind {
    AUDIT_DELIVERED,
    AUDIT_FAILED,
    AUDIT_REFUNDED,
    AUDIT_STATUS,
    CODE_RECEIVED,
    CONTRIBUTION_ACCEPTED,
    CONTRIBUTION_NOT_ACCEPTED,
    CONTRIBUTION_STATUS,
    ACCOUNT,
    ADMIN_NEW_ORDER,
    ADMIN_RUN_DONE,
    ADMIN_NEW_CONTRIBUTION,
    REWARD,
    ADMIN_CONTRIBUTION_UPDATE,
    /** the latest release is newer than the one you're running */
    APP_UPDATE,
    ;

    /**
     * Matches by listing kinds one by one, so any new admin kind must be added here by hand.
     */
    val isAdmin: Boolean get() = this == ADMIN_NEW_ORDER || this == ADMIN_RUN_DONE || this == ADMIN_NEW_CONTRIBUTION ||
        this == ADMIN_CONTRIBUTION_UPDATE
    /**
     * Both kinds here are also admin kinds, so this is a subset of isAdmin.
     */
    val opensAdminContribution: Boolean get() = this == ADMIN_NEW_CONTRIBUTION || this == ADMIN_CONTRIBUTION_UPDATE
    /**
     * CODE_RECEIVED counts as an audit kind even though it has no AUDIT_ prefix.
     */
    val isAudit: Boolean get() = this == AUDIT_DELIVERED || this == AUDIT_FAILED || this == AUDIT_REFUNDED || this == AUDIT_STATUS || this == CODE_RECEIVED
    val isContribution: Boolean get() = this == CONTRIBUTION_ACCEPTED || this == CONTRIBUTION_NOT_ACCEPTED || this == CONTRIBUTION_STATUS
}
