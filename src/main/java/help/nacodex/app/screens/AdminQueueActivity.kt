/*
 * Shows an admin queue of orders in received or processing status, narrowed by three filter chips,
 * followed by a list of contributions. onResume, session restore and the refresh button call load,
 * and onCreate starts a separate block that runs while the screen is started. load cancels any
 * running job, checks admin access, fetches orders and contributions, caches them in last and
 * lastContribs, and then calls render. setFilter and render only redraw from those caches, without
 * fetching again. The filter index is saved and restored across recreation.
 */
package help.nacodex.app.screens

import android.os.Bundle
import android.widget.LinearLayout

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import help.nacodex.app.R
import help.nacodex.app.data.AdminContribution
import help.nacodex.app.data.Order
import help.nacodex.app.data.OrderStatus
import help.nacodex.app.flow.AdminState
import help.nacodex.app.net.ApiResult
import help.nacodex.app.notify.NxNotify
import help.nacodex.app.ui.ButtonKind
import help.nacodex.app.ui.Nx
import help.nacodex.app.ui.NxActivity
import help.nacodex.app.ui.NxChip
import help.nacodex.app.ui.NxMessages
import help.nacodex.app.ui.NxStates
import help.nacodex.app.ui.TextLevel
import help.nacodex.app.ui.Tok
import help.nacodex.app.ui.addFull

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AdminQueueActivity : NxActivity() {

    internal lateinit var list: LinearLayout
    private val chips = mutableListOf<NxChip>()
    /** 0 = Received, 1 = Processing, 2 = All open. */
    private var filter = 2

    /**
     * Holds the most recent successful order list. It stays null until the first success, and load
     * uses that to show a skeleton instead of keeping stale rows.
     */
    internal var last: List<Order>? = null
    internal var job: Job? = null
    /**
     * Keeps its previous value when the contributions call fails, so a failed fetch does not clear
     * rows already shown.
     */
    internal var lastContribs: List<AdminContribution> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to 2 (All open) on a first launch or when the key is missing.
        filter = savedInstanceState?.getInt(K_FILTER, 2) ?: 2

        val refresh = Nx.button(this, ButtonKind.TEXT, getString(R.string.core_check_now)) { load(poll = true) }

        val body = column()
        body.addFull(
            Nx.row(this).also { r ->
                listOf(
                    R.string.core_ord_received, R.string.core_admin_processing,
                    R.string.core_admin_all_open,
                ).forEachIndexed { i, txRes ->
                    Nx.chip(this, getString(txRes)).also { c -> c.setOnClickListener { setFilter(i) } }
                        .also { chips += it }
                        .let { c -> r.addView(c, Nx.wrap().also {
                            // Only chips after the first get a start margin, so the first chip
                            // lines up with the row edge.
                            if (i > 0) it.marginStart = Tok.px(this, R.dimen.nx_space_2)
                        }) }
                }
            },
            R.dimen.nx_space_4,
        )
        list = Nx.col(this)
        body.addFull(list, R.dimen.nx_space_4)

        setScreen(pushedBar(getString(R.string.core_admin_title), false, refresh), body)
        // Passes redraw = false because no data has loaded yet, so this call only syncs the chips'
        // checked states.
        setFilter(filter, redraw = false)

        lifecycleScope.launch {
            // repeatOnLifecycle runs the given block each time the activity reaches STARTED and
            // cancels it when the activity drops below that state.
            repeatOnLifecycle(Lifecycle.State.STARTED, AdminQueueActivityLiveUpdates(this@AdminQueueActivity))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(K_FILTER, filter)
    }

    override fun onResume() {
        super.onResume()
        load(poll = false)
    }

    override fun onSessionRestored() = load(poll = false)

    /**
     * Checks only the chip at index i. For example, i = 1 checks Processing and unchecks the other
     * two chips. The list is redrawn from the cache only if a load has succeeded.
     */
    private fun setFilter(i: Int, redraw: Boolean = true) {
        filter = i
        chips.forEachIndexed { idx, c -> c.isChecked = idx == i }
        if (redraw) last?.let { render(it) }
    }

    internal fun load(poll: Boolean) {
        // Cancels the earlier coroutine so that it cannot render after a newer load has started.
        job?.cancel()
        if (last == null) { list.removeAllViews(); list.addView(NxStates.skeleton(this, 4)) }
        loading(true)
        job = lifecycleScope.launch {
            // Only the refresh button passes poll = true, which runs the notification check before
            // fetching.
            if (poll) NxNotify.runCheck(this@AdminQueueActivity, "admin")
            // If the admin check fails, the list is replaced with a not-available message and both
            // fetches are skipped.
            if (!AdminState.check(this@AdminQueueActivity)) {
                loading(false); list.removeAllViews()
                list.addFull(NxStates.notAvailable(this@AdminQueueActivity,
                    getString(R.string.core_admin_not_admin)))
                return@launch
            }
            // The server is asked only for RECEIVED and PROCESSING orders. The chips then narrow
            // this list on the client.
            val res = gateway.adminOrders(listOf(OrderStatus.RECEIVED.wire, OrderStatus.PROCESSING.wire))
            lastContribs = (gateway.adminContributions() as? ApiResult.Ok)?.value ?: lastContribs
            loading(false)
            when (res) {
                is ApiResult.Ok -> { last = res.value; render(res.value) }
                is ApiResult.Err -> {
                    list.removeAllViews()
                    // An error flagged isNotAvailable gets a fixed message. Any other error shows
                    // an error state with a retry that calls load(false).
                    list.addFull(if (res.error.isNotAvailable)
                        NxStates.notAvailable(this@AdminQueueActivity,
                            getString(R.string.core_admin_queue_not_available))
                    else NxStates.error(this@AdminQueueActivity, NxMessages.of(this@AdminQueueActivity, res.error)) { load(false) })
                }
            }
        }
    }

    internal fun render(all: List<Order>) {
        list.removeAllViews()
        val items = all.filter {
            // Filter 2, or any other value, falls to else and keeps every order.
            when (filter) { 0 -> it.status == OrderStatus.RECEIVED; 1 -> it.status == OrderStatus.PROCESSING; else -> true }
        }.sortedWith(AdminQueueActivityBySubmittedAt())
        // The empty state appears only when both orders and contributions are empty. If there are
        // no orders but there are contributions, a secondary note is shown instead.
        if (items.isEmpty() && lastContribs.isEmpty()) {
            list.addFull(NxStates.empty(this, R.drawable.nx_arc_detect,
                getString(R.string.core_admin_empty_title), getString(R.string.core_admin_empty_body)))
        } else {
            if (items.isNotEmpty()) {
                list.addFull(Rows.stack(this, items.map { o ->
                    Rows.adminOrder(this, o) { startActivity(Nav.adminOrder(this, o.id)) }
                }))
            } else {
                list.addFull(Nx.text(this, TextLevel.SECONDARY,
                    getString(R.string.core_admin_contrib_none_orders), R.color.nx_subtext))
            }
            // Contribution rows follow the orders on this same screen.
            renderContributions()
            return
        }
        // This is reached only on the empty-state path, where lastContribs is empty, so
        // renderContributions returns at once.
        renderContributions()
    }

    private fun renderContributions() {
        if (lastContribs.isEmpty()) return
        // The contributions heading gets a section gap to set it apart from the order rows above.
        list.addFull(Nx.text(this, TextLevel.HEADING, getString(R.string.core_admin_contrib_title)), R.dimen.nx_section_gap)
        list.addFull(Rows.stack(this, lastContribs.map { c ->
            Rows.adminContribution(this, c) { startActivity(Nav.adminContribution(this, c.contribution.id)) }
        }), R.dimen.nx_space_2)
    }

    private companion object {
        const val K_FILTER = "filter"
    }
}
