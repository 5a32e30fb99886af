/*
 * Shows an admin audit list with two tabs, past buy-order requests and past contributions, each
 * filled page by page from the gateway using a server cursor. Each tab keeps its own item list,
 * next-page cursor and loaded flag, so switching tabs redraws cached data instead of refetching
 * it. load runs one coroutine at a time: it checks admin status, fetches a page, appends it to
 * that tab's list, then render rebuilds the whole list view from memory. The selected tab survives
 * recreation through the saved-instance bundle, and the companion's row builders take only a
 * Context and the data item.
 */
package help.nacodex.app.screens

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import help.nacodex.app.R
import help.nacodex.app.data.AdminHistoryContribution
import help.nacodex.app.data.AdminHistoryOrder
import help.nacodex.app.data.AdminPage
import help.nacodex.app.flow.AdminState
import help.nacodex.app.net.ApiResult
import help.nacodex.app.ui.ButtonKind
import help.nacodex.app.ui.Fmt
import help.nacodex.app.ui.Nx
import help.nacodex.app.ui.NxActivity
import help.nacodex.app.ui.NxChip
import help.nacodex.app.ui.NxMessages
import help.nacodex.app.ui.NxStates
import help.nacodex.app.ui.Tok
import help.nacodex.app.ui.addFull
import java.math.BigDecimal
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Admin → Decision history — the audit trail. Switch between buy-order requests and
 * contributions, page through everything either has been. Read-only: every row
 * opens the admin detail screen for the full decision record. A segmented
 * switch flips the list without leaving the screen.
 */
class AdminHistoryActivity : NxActivity() {

    // 0 = orders, 1 = contributions
    private var tab = 0
    /**
     * Pages accumulate here across load(more = true) calls; only reload() empties a tab's list.
     */
    private val orders = ArrayList<AdminHistoryOrder>()
    private val contribs = ArrayList<AdminHistoryContribution>()
    // Next-page cursors are per-tab: switching the segment keeps each list's place.
    internal var nextOrders: String? = null
    internal var nextContribs: String? = null
    /**
     * True once a tab has received at least one page; an error leaves it false, so the next resume
     * or tab switch fetches again.
     */
    private var loadedOrders = false
    private var loadedContribs = false

    /**
     * Assigned in onCreate before onResume can call load or render.
     */
    private lateinit var list: LinearLayout
    private val chips = ArrayList<NxChip>()
    /**
     * The single fetch in flight; load cancels it before starting another.
     */
    private var job: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh start has no bundle and opens on the orders tab.
        tab = savedInstanceState?.getInt(K_TAB, 0) ?: 0

        val content = column()

        // Tab strip: a row of selectable chips.
        val tabStrip = Nx.row(this)
        // The list index becomes the tab value, so this order must stay orders (0), then
        // contributions (1).
        listOf(
            R.string.core_admin_hist_orders,
            R.string.core_admin_hist_contribs,
        ).forEachIndexed { i, res ->
            val chip = Nx.chip(this, getString(res)).apply {
                setOnClickListener { setTab(i) }
            }
            chips.add(chip)
            tabStrip.addView(chip, Nx.wrap().apply {
                // The start margin is set only from the second chip on, so it spaces chips apart
                // without indenting the first.
                if (i > 0) marginStart = Tok.px(this@AdminHistoryActivity, R.dimen.nx_space_2)
            })
        }
        content.addFull(tabStrip)

        list = Nx.col(this)
        content.addFull(list, R.dimen.nx_space_4)

        val refresh = Nx.button(
            this, ButtonKind.TEXT, getString(R.string.core_check_now),
        ) { reload() }
        setScreen(
            pushedBar(
                getString(R.string.core_admin_hist_title),
                false,
                refresh,
            ),
            content,
        )
        // Checks the chip for the tab restored above; the chip listeners only run on later taps.
        chips.forEachIndexed { i, chip -> chip.isChecked = (i == tab) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(K_TAB, tab)
    }

    override fun onResume() {
        super.onResume()
        // Fetches only if the visible tab has no data yet; otherwise it just redraws what is held
        // in memory.
        if (!current()) load(more = false) else render()
    }

    /**
     * Refetches only the visible tab; the other tab keeps its current data.
     */
    override fun onSessionRestored() = reload()

    private fun current() = if (tab == 0) loadedOrders else loadedContribs

    private fun setTab(i: Int) {
        tab = i
        chips.forEachIndexed { index, chip -> chip.isChecked = (index == i) }
        // A tab already fetched is drawn at once; a new one gets its first page.
        if (current()) render() else load(more = false)
    }

    /** Drop the visible tab's list and cursor, then refetch it. */
    private fun reload() {
        // Only the visible tab is reset; the other tab's rows and cursor stay as they are.
        if (tab == 0) {
            orders.clear(); nextOrders = null; loadedOrders = false
        } else {
            contribs.clear(); nextContribs = null; loadedContribs = false
        }
        load(more = false)
    }

    internal fun load(more: Boolean) {
        // Cancels the previous fetch so it cannot draw over this one.
        job?.cancel()
        // Captured because tab can change while the coroutine is suspended.
        val forTab = tab
        // A first-page load swaps the list for a four-row skeleton; a next-page load keeps the
        // current rows on screen.
        if (!more) {
            list.removeAllViews()
            list.addView(NxStates.skeleton(this, 4))
        }
        loading(true)
        job = lifecycleScope.launch {
            // Re-check admin status before fetching.
            if (!AdminState.check(this@AdminHistoryActivity)) {
                loading(false); list.removeAllViews()
                list.addFull(NxStates.notAvailable(this@AdminHistoryActivity,
                    getString(R.string.core_admin_not_admin))); return@launch
            }
            val err = if (forTab == 0) {
                // A null cursor asks for the first page; with more it passes the stored cursor for
                // the next one.
                when (val r = gateway.adminHistoryOrders(if (more) nextOrders else null)) {
                    is ApiResult.Ok -> { add(orders, r.value, AdminHistoryActivityStoreNextOrders(this@AdminHistoryActivity))
                        loadedOrders = true; null }
                    is ApiResult.Err -> r.error
                }
            } else {
                when (val r = gateway.adminHistoryContributions(
                    if (more) nextContribs else null)) {
                    is ApiResult.Ok -> { add(contribs, r.value, AdminHistoryActivityStoreNextContribs(this@AdminHistoryActivity))
                        loadedContribs = true; null }
                    is ApiResult.Err -> r.error
                }
            }
            loading(false)
            // The fetched page was already stored for forTab, so only the drawing is skipped when
            // the user has moved to the other tab.
            if (forTab != tab) return@launch // user switched tabs while fetching
            // An error replaces the whole list, even on a next-page load, so rows already loaded
            // stay hidden until a retry; the retry keeps the same more flag.
            if (err != null) {
                list.removeAllViews()
                list.addFull(if (err.isNotAvailable) NxStates.notAvailable(this@AdminHistoryActivity,
                    getString(R.string.core_admin_queue_not_available))
                else NxStates.error(this@AdminHistoryActivity,
                    NxMessages.of(this@AdminHistoryActivity, err),
                    AdminHistoryActivityRetryLoad(this@AdminHistoryActivity, more))); return@launch
            }
            render()
        }
    }

    /**
     * Shared by both tabs: adds the items, then passes the cursor to a tab-specific setter.
     */
    private fun <T> add(into: ArrayList<T>, page: AdminPage<T>, setNext: (String?) -> Unit) {
        into.addAll(page.items); setNext(page.next)
    }

    /** Redraw the list for the active tab. Tapping a row opens the admin detail. */
    private fun render() {
        list.removeAllViews()
        // Rebuilds every row from the accumulated list, so adding a page redraws all rows, not
        // just the new ones.
        val rows = if (tab == 0) orders.map { o ->
            orderRow(this, o) {
                startActivity(Nav.adminOrder(this, o.id))
            }
        } else contribs.map { h ->
            contributionRow(this, h) {
                startActivity(Nav.adminContribution(this, h.row.contribution.id))
            }
        }
        // A tab with no items shows the empty state and no more button.
        if (rows.isEmpty()) {
            list.addFull(NxStates.empty(this, R.drawable.nx_arc_detect,
                getString(R.string.core_admin_hist_title),
                getString(R.string.core_admin_hist_empty)))
            return
        }
        list.addFull(Rows.stack(this, rows))
        // The more button appears only while the visible tab has a next cursor.
        val more = if (tab == 0) nextOrders else nextContribs
        if (more != null) {
            list.addFull(Nx.button(this, ButtonKind.SECONDARY,
                getString(R.string.core_admin_hist_more)) { load(more = true) },
                R.dimen.nx_space_4)
        }
    }

    /**
     * orderRow builds the pill from the audit label, the status and who decided; an unknown
     * decider is left out. The pill is good-coloured only for delivered. The title falls back from
     * repo to the joined areas, then to the id when areas is empty. The second detail line drops
     * blank parts and any equal to "-".
     */
    companion object {
        /**
         * Bundle key for the selected tab.
         */
        private const val K_TAB = "tab"

        /** One buy-order audit row: status pill, scope title, and id/value/verdict
         *  plus wallet/date lines. */
        fun orderRow(ctx: Context, o: AdminHistoryOrder, onClick: () -> Unit): View =
            AdminHistoryViews.row(
                ctx,
                onClick,
                listOfNotNull(
                    ctx.getString(R.string.core_admin_hist_audit),
                    o.status,
                    when (o.by) {
                        "autopilot" -> ctx.getString(R.string.core_admin_hist_by_autopilot)
                        "admin" -> ctx.getString(R.string.core_admin_hist_by_admin)
                        else -> null
                    },
                ).joinToString(" \u00b7 "),
                if (o.status == "delivered") R.color.nx_good else R.color.nx_bad,
                o.repo ?: o.areas.joinToString(", ").ifBlank { o.id },
                listOf(
                    listOfNotNull(
                        o.id,
                        o.usd?.let { Fmt.usd(BigDecimal.valueOf(it)) },
                        o.verdict,
                        o.score?.let { ctx.getString(R.string.core_admin_hist_score, it) },
                    ).joinToString(" \u00b7 "),
                    listOf(
                        if (o.wallet.isNotBlank()) NxActivity.shortAddress(o.wallet) else "",
                        Fmt.dateTime(o.finishedAtMs),
                    ).filter { it.isNotBlank() && it != "-" }.joinToString(" \u00b7 "),
                ),
            )

        /** One contribution audit row: kind/status/tier pill, title, and id/points
         *  plus wallet/date lines. */
        fun contributionRow(
            ctx: Context,
            h: AdminHistoryContribution,
            onClick: () -> Unit,
        ): View {
            // The contribution record inside the history row; its wallet is read from h.row.
            val c = h.row.contribution
            // An audit discovery is labelled differently from an ordinary contribution and never
            // shows a tier or points.
            val kind = ctx.getString(if (h.isAuditDiscovery)
                R.string.core_admin_hist_discovery else R.string.core_admin_hist_contribution)
            // Takes the string resource from the first element of the pair returned by
            // Tok.tierStamp; stays null when the contribution has no tier.
            val tier = c.tier?.let { ctx.getString(Tok.tierStamp(it, c.status.badge).first) }
            // The pill is good-coloured only when the status wire value is approved, otherwise
            // subtext; a blank title falls back to the id.
            return AdminHistoryViews.row(
                ctx,
                onClick,
                listOfNotNull(
                    kind,
                    c.status.wire,
                    if (h.isAuditDiscovery) null else tier,
                ).joinToString(" \u00b7 "),
                if (c.status.wire == "approved") R.color.nx_good else R.color.nx_subtext,
                c.title.ifBlank { c.id },
                listOf(
                    listOfNotNull(
                        c.id,
                        if (h.isAuditDiscovery) null else c.score?.let {
                            // Shows the score as points; without a score the line holds only the
                            // id.
                            ctx.getString(R.string.core_admin_hist_points, it) },
                    ).joinToString(" \u00b7 "),
                    listOf(
                        if (h.row.wallet.isNotBlank()) NxActivity.shortAddress(h.row.wallet) else "",
                        Fmt.dateTime(h.decidedAtMs),
                    ).filter { it.isNotBlank() && it != "-" }.joinToString(" \u00b7 "),
                ),
            )
        }
    }
}
