/*
 * Shows an admin a paged list of known users and, on tap, one user's signin history. Pages are
 * fetched through gateway.adminUsers only after AdminState.check passes, and are appended to users
 * while next holds the cursor. render rebuilds the whole list from users, next, expanded and the
 * signins cache, so every state change ends with a render call. toggle flips the open wallet and
 * fetches its history once, caching the result. The companion builders format row text from an
 * AdminUserRow without touching activity state.
 */
package help.nacodex.app.screens

import android.content.Context
import android.os.Bundle
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import help.nacodex.app.R
import help.nacodex.app.data.AdminSignin
import help.nacodex.app.data.AdminUserRow
import help.nacodex.app.flow.AdminState
import help.nacodex.app.net.ApiResult
import help.nacodex.app.ui.ButtonKind
import help.nacodex.app.ui.Fmt
import help.nacodex.app.ui.Nx
import help.nacodex.app.ui.NxActivity
import help.nacodex.app.ui.NxMessages
import help.nacodex.app.ui.NxStates
import help.nacodex.app.ui.addFull
import help.nacodex.app.ui.TextLevel
import java.math.BigInteger
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Admin → Users: the known-users list, paged by cursor (`next`). A non-admin
 * answer or an unavailable feature shows NOT AVAILABLE, other failures a
 * retryable ERROR. Tapping a row expands its signin history, which is loaded
 * on first expand.
 */
class AdminUsersActivity : NxActivity() {

    /**
     * Holds every page fetched since the last reset, because load(true) appends; it must be
     * cleared before a first-page load or rows would repeat.
     */
    private val users = ArrayList<AdminUserRow>()
    /**
     * Cursor returned with the last page; null means no further page, which hides the "more"
     * button in render.
     */
    private var next: String? = null
    /**
     * Set only after a successful page, so onResume fetches until one succeeds and afterwards just
     * re-renders what is held.
     */
    private var loaded = false
    /**
     * Only page loads are tracked here; each load cancels the previous one so an older response
     * cannot append after a newer request.
     */
    private var job: Job? = null
    private var expanded: String? = null                      // open row wallet
    /**
     * A key present means that wallet's fetch finished, with an empty list also standing for a
     * failed call; an absent key means not fetched yet.
     */
    private val signins = HashMap<String, List<AdminSignin>>()
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the open wallet survives recreation; users and signins start empty, so load's
        // success branch fetches that history again.
        expanded = savedInstanceState?.getString(K_OPEN)
        val root = column()
        list = Nx.col(this).also { root.addFull(it) }
        setScreen(
            pushedBar(
                getString(R.string.core_admin_users_title),
                false,
                Nx.button(
                    this,
                    ButtonKind.TEXT,
                    getString(R.string.core_check_now),
                ) {
                    // a manual re-poll clears every loaded page + the signin cache
                    users.clear(); next = null; loaded = false; signins.clear()
                    load(false)
                },
            ),
            root,
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        expanded?.let { outState.putString(K_OPEN, it) }
    }

    override fun onResume() {
        super.onResume()
        // An activity that already holds pages only re-renders on resume instead of calling the
        // API again.
        if (!loaded) load(false) else render()
    }

    override fun onSessionRestored() {
        // Unlike the manual re-poll, this keeps the signins cache, so histories fetched before the
        // session was restored stay shown.
        users.clear(); next = null; loaded = false
        load(false)
    }

    private fun load(more: Boolean) {
        job?.cancel()
        // A "more" load leaves the current rows on screen; only a first-page load swaps them for a
        // four-row skeleton.
        if (!more) { list.removeAllViews(); list.addView(NxStates.skeleton(this, 4)) }
        loading(true)
        job = lifecycleScope.launch {
            // A failed admin check stops before any users call and shows the not-admin state.
            if (!AdminState.check(this@AdminUsersActivity)) {
                loading(false)
                list.removeAllViews()
                list.addFull(NxStates.notAvailable(this@AdminUsersActivity, getString(R.string.core_admin_not_admin)))
                return@launch
            }
            // A first-page load sends no cursor; a "more" load sends the saved next, for example
            // before="abc" when next is "abc".
            val r = gateway.adminUsers(before = if (more) next else null)
            loading(false)
            when (r) {
                is ApiResult.Ok -> {
                    users.addAll(r.value.items)
                    next = r.value.next
                    loaded = true
                    render()
                    // an open row with no cached history (restored, or cleared by a re-poll) fetches it again
                    expanded?.takeIf { it !in signins }?.let { expanded = null; toggle(it) }
                }
                is ApiResult.Err -> {
                    // Any failure, even on a "more" load, replaces the whole list, though users
                    // still holds the earlier pages.
                    list.removeAllViews()
                    list.addFull(
                        if (r.error.isNotAvailable()) {
                            NxStates.notAvailable(
                                this@AdminUsersActivity,
                                getString(R.string.core_admin_queue_not_available),
                            )
                        } else {
                            // Retry repeats the same kind of load, first page or next page.
                            NxStates.error(this@AdminUsersActivity, NxMessages.of(this@AdminUsersActivity, r.error)) { load(more) }
                        },
                    )
                }
            }
        }
    }

    private fun toggle(wallet: String) {
        // Tapping the open row closes it, and tapping another replaces it, so at most one row is
        // expanded.
        expanded = if (expanded == wallet) null else wallet
        render()
        // lazy signin detail — first expand of this wallet fetches
        if (expanded == wallet && wallet !in signins) {
            // This launch is not kept in job, so a page reload does not cancel it and its result
            // still lands in signins.
            lifecycleScope.launch {
                when (val r = gateway.adminUserSignins(wallet)) {
                    is ApiResult.Ok -> signins[wallet] = r.value
                    // a failed detail call degrades to "none"
                    is ApiResult.Err -> signins[wallet] = emptyList()
                }
                // If the row was closed meanwhile, nothing is redrawn; the cached result shows on
                // the next expand.
                if (expanded == wallet) render()
            }
        }
    }

    private fun render() {
        list.removeAllViews()
        if (users.isEmpty()) {
            list.addFull(
                NxStates.empty(
                    this,
                    R.drawable.nx_arc_detect,
                    getString(R.string.core_admin_users_title),
                    getString(R.string.core_admin_users_empty),
                ),
            )
            return
        }
        // The first row gets no top spacing and later rows nx_space_2, and the open wallet's
        // detail block sits directly under its own row.
        users.forEachIndexed { i, u ->
            list.addFull(userRow(this@AdminUsersActivity, u) { toggle(u.wallet) }, if (i == 0) 0 else R.dimen.nx_space_2)
            if (expanded == u.wallet) list.addFull(signinBlock(u.wallet))
        }
        // The "more" button appears only while a cursor remains, and it calls load(true) to append
        // the next page.
        if (next != null) {
            list.addFull(
                Nx.button(this, ButtonKind.SECONDARY, getString(R.string.core_admin_hist_more)) { load(true) },
                R.dimen.nx_space_4,
            )
        }
    }

    /** The inline signin-history detail: date · client · outcome · form. */
    private fun signinBlock(wallet: String) = AdminHistoryViews.detail(this).apply {
        addView(
            Nx.text(
                this@AdminUsersActivity,
                TextLevel.META,
                getString(R.string.core_admin_users_signins_title),
                color = R.color.nx_subtext,
            ),
        )
        val rows = signins[wallet]
        // A null entry shows a one-line skeleton while the fetch runs. Otherwise each signin is
        // one mono line of date, client, outcome and form, with blank parts dropped and " · "
        // between them, drawn in nx_bad when s.ok is false.
        when {
            rows == null -> addView(NxStates.skeleton(this@AdminUsersActivity, 1))
            rows.isEmpty() -> addView(
                Nx.text(
                    this@AdminUsersActivity,
                    TextLevel.META,
                    getString(R.string.core_admin_users_signins_none),
                    color = R.color.nx_dim,
                ),
            )
            else -> rows.forEach { s ->
                addView(
                    Nx.text(
                        this@AdminUsersActivity,
                        TextLevel.META,
                        listOf(
                            Fmt.dateTime(s.atMs),
                            clientLabel(this@AdminUsersActivity, s.client),
                            s.outcome,
                            s.form,
                        ).filter { it.isNotBlank() }.joinToString(" · "),
                        color = if (s.ok) R.color.nx_text else R.color.nx_bad,
                        mono = true,
                    ),
                )
            }
        }
    }

    /**
     * These builders take a Context rather than the activity, so they need no activity state.
     */
    companion object {
        // keeps the open signin-history detail across recreate
        private const val K_OPEN = "open"

        /**
         * Client label: `web`, or `app:<platform>` shown with its platform;
         * any other value as is, `-` when absent.
         */
        fun clientLabel(ctx: Context, client: String?): String = when {
            client == null -> "-"
            client == "web" -> ctx.getString(R.string.core_admin_users_client_web)
            // For example "app:android" passes "android" into the app client string, while an
            // unknown value such as "cli" is shown unchanged.
            client.startsWith("app:") ->
                ctx.getString(R.string.core_admin_users_client_app, client.removePrefix("app:"))
            else -> client
        }

        /**
         * One user row: short wallet address · seen time · the last-signin
         * line · order/contribution/reward counts.
         */
        fun userRow(
            ctx: Context,
            u: AdminUserRow,
            onClick: () -> Unit,
        ): LinearLayout {
            // The seen line is the seen time, plus the admin marker joined by " · " only for admin
            // users.
            val seen = listOfNotNull(
                ctx.getString(R.string.core_admin_users_seen, Fmt.dateTime(u.seenAtMs)),
                if (u.admin) ctx.getString(R.string.core_admin_users_admin) else null,
            ).joinToString(" · ")
            // A user with no signin time gets the "never" line. Otherwise the failed-count suffix
            // is added only when failed90d is above zero; with failed90d = 2, it appends " · " and
            // the failed string with 2.
            val signinLine = if (u.lastSigninAtMs == null) {
                ctx.getString(R.string.core_admin_users_never)
            } else {
                ctx.getString(
                    R.string.core_admin_users_signin,
                    Fmt.dateTime(u.lastSigninAtMs),
                    clientLabel(ctx, u.lastClient),
                    u.signins90d,
                ) + if (u.failed90d > 0) " · ${ctx.getString(R.string.core_admin_users_failed, u.failed90d)}" else ""
            }
            // rewardsNx arrives as text; a value that does not parse counts as zero instead of
            // throwing.
            val counts = ctx.getString(
                R.string.core_admin_users_counts,
                u.orders,
                u.contributions,
                AdminViews.nx(u.rewardsNx.toBigIntegerOrNull() ?: BigInteger.ZERO),
            )
            // Admin rows draw their seen line in nx_gold and other rows in nx_subtext; the wallet
            // is shown in its short form.
            return AdminHistoryViews.row(
                ctx,
                onClick,
                seen,
                if (u.admin) R.color.nx_gold else R.color.nx_subtext,
                NxActivity.shortAddress(u.wallet),
                listOf(signinLine, counts),
            )
        }
    }
}
