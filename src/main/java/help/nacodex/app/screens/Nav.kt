/*
 * Builds an explicit Intent for each screen and names the extras and tab indices the receiving
 * activities read. Every builder that takes an id stores it under EXTRA_ID, so order, draft,
 * result, contribution and admin screens all read the same key. home reopens an existing
 * HomeActivity through clear-top and single-top flags and picks its tab through EXTRA_TAB.
 * GuideActivity can be reached in two ways, and the two are told apart by whether EXTRA_ASSET or
 * EXTRA_FILE is set.
 */
package help.nacodex.app.screens

import android.content.Context
import android.content.Intent
import android.os.Parcelable

/**
 * Central navigation table: the intent builder and extras keys for each screen.
 */
object Nav {
    /**
     * Tab indices sent under EXTRA_TAB, ranging from 0 for home to 3 for profile.
     */
    const val TAB_HOME = 0
    const val TAB_ORDERS = 1
    const val TAB_CONTRIBUTE = 2
    const val TAB_PROFILE = 3

    /**
     * Each key carries the package prefix, so it cannot collide with unprefixed extras in the same
     * intent.
     */
    const val EXTRA_TAB = "help.nacodex.app.TAB"
    const val EXTRA_NEXT = "help.nacodex.app.NEXT"
    const val EXTRA_ID = "help.nacodex.app.ID"
    const val EXTRA_FILE = "help.nacodex.app.FILE"
    const val EXTRA_ASSET = "help.nacodex.app.ASSET"
    const val EXTRA_TITLE = "help.nacodex.app.TITLE"

    // ── root + auth ──────────────────────────────────────────────────────

    fun home(ctx: Context, tab: Int = TAB_HOME): Intent =
        Intent(ctx, HomeActivity::class.java)
            .putExtra(EXTRA_TAB, tab)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

    /**
     * When next is null, no EXTRA_NEXT is added at all, so the connect screen sees the extra as
     * absent. Intent is Parcelable, and the cast selects the Parcelable overload of putExtra,
     * which nests the follow-up intent.
     */
    fun connect(ctx: Context, next: Intent? = null): Intent =
        Intent(ctx, ConnectActivity::class.java).apply {
            if (next != null) putExtra(EXTRA_NEXT, next as Parcelable)
        }

    fun onboarding(ctx: Context): Intent =
        Intent(ctx, OnboardingActivity::class.java)

    /** In-app notification centre. */
    fun notifications(ctx: Context): Intent =
        Intent(ctx, NotificationsActivity::class.java)

    // ── audit pipeline ───────────────────────────────────────────────────

    fun prep(ctx: Context): Intent = Intent(ctx, PrepActivity::class.java)
    fun scan(ctx: Context): Intent = Intent(ctx, ScanActivity::class.java)
    fun repo(ctx: Context): Intent = Intent(ctx, RepoActivity::class.java)
    fun catalog(ctx: Context): Intent = Intent(ctx, CatalogActivity::class.java)
    fun checkout(ctx: Context): Intent = Intent(ctx, CheckoutActivity::class.java)
    /**
     * The draft id goes under EXTRA_ID, the same key that order and result ids use.
     */
    fun paid(ctx: Context, draftId: String): Intent =
        Intent(ctx, PaidActivity::class.java).putExtra(EXTRA_ID, draftId)
    /**
     * The upload screen receives the draft id under EXTRA_ID, just as paid does.
     */
    fun upload(ctx: Context, draftId: String): Intent =
        Intent(ctx, UploadActivity::class.java).putExtra(EXTRA_ID, draftId)
    fun order(ctx: Context, id: String): Intent =
        Intent(ctx, OrderDetailActivity::class.java).putExtra(EXTRA_ID, id)
    fun result(ctx: Context, id: String): Intent =
        Intent(ctx, ResultActivity::class.java).putExtra(EXTRA_ID, id)

    // ── contribute ───────────────────────────────────────────────────────

    fun contribute(ctx: Context): Intent = Intent(ctx, ContributeActivity::class.java)
    fun contribution(ctx: Context, id: String): Intent =
        Intent(ctx, ContributionDetailActivity::class.java).putExtra(EXTRA_ID, id)

    // ── guides / report ──────────────────────────────────────────────────

    fun guide(ctx: Context, asset: String, title: String): Intent =
        Intent(ctx, GuideActivity::class.java)
            .putExtra(EXTRA_ASSET, asset).putExtra(EXTRA_TITLE, title)

    /**
     * Targets the same GuideActivity as guide, but puts the name under EXTRA_FILE instead of
     * EXTRA_ASSET, so the two builders differ only in that key.
     */
    fun reportFile(ctx: Context, fileName: String, title: String): Intent =
        Intent(ctx, GuideActivity::class.java)
            .putExtra(EXTRA_FILE, fileName).putExtra(EXTRA_TITLE, title)

    // ── admin ────────────────────────────────────────────────────────────

    fun adminQueue(ctx: Context): Intent = Intent(ctx, AdminQueueActivity::class.java)
    /**
     * Admin screens take their record id under the shared EXTRA_ID key.
     */
    fun adminOrder(ctx: Context, id: String): Intent =
        Intent(ctx, AdminOrderActivity::class.java).putExtra(EXTRA_ID, id)
    fun adminContribution(ctx: Context, id: String): Intent =
        Intent(ctx, AdminContributionActivity::class.java).putExtra(EXTRA_ID, id)
    /** The admin autopilot screen. */
    fun adminAutopilot(ctx: Context): Intent = Intent(ctx, AdminAutopilotActivity::class.java)
    /** The admin history screen. */
    fun adminHistory(ctx: Context): Intent = Intent(ctx, AdminHistoryActivity::class.java)
    /** The admin users screen. */
    fun adminUsers(ctx: Context): Intent = Intent(ctx, AdminUsersActivity::class.java)

    /** A `local-` prefixed id marks a draft. */
    fun isDraftId(id: String): Boolean = id.startsWith("local-")
}
