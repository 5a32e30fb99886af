/*
 * Shows the customer's orders as a list that a row of three chips filters, redrawn from the last
 * loaded result. refresh cancels any load still running, shows a skeleton only when nothing has
 * loaded yet, then stores and renders the repository result. onTick rebuilds the list from tick
 * data only when no load is running. render applies the chosen filter and then shows one of three
 * states: an error, an empty prompt or the order rows.
 */
package help.nacodex.app.screens

import android.content.Context
import android.view.View
import androidx.lifecycle.lifecycleScope
import help.nacodex.app.R
import help.nacodex.app.data.Order
import help.nacodex.app.data.OrderPhase
import help.nacodex.app.ui.Nx
import help.nacodex.app.ui.NxChip
import help.nacodex.app.ui.NxMessages
import help.nacodex.app.ui.NxStates
import help.nacodex.app.ui.TextLevel
import help.nacodex.app.ui.Tok
import help.nacodex.app.ui.addFull
import kotlinx.coroutines.launch

class OrdersTab(host: HomeActivity, ctx: Context) : HomeActivity.Tab(host, ctx) {
    private val root: View
    private val list = Nx.col(ctx)
    private var filter = 0 // 0 active, 1 delivered, 2 all
    private val chips = mutableListOf<NxChip>()
    /**
     * Most recent result; setFilter and onTick reuse it, so while it is null they have nothing to
     * redraw.
     */
    private var last: Repo.Loaded<Order>? = null
    private var job: kotlinx.coroutines.Job? = null

    init {
        val (sv, col) = tabColumn(ctx)
        root = sv
        col.addFull(Nx.text(ctx, TextLevel.TITLE, ctx.getString(R.string.ord_title)))
        val row = Nx.row(ctx)
        listOf(R.string.ord_filter_active, R.string.ord_filter_delivered, R.string.ord_filter_all)
            .forEachIndexed { i, res ->
                val chip =
                    Nx.chip(ctx, ctx.getString(res)).also {
                        it.setOnClickListener { setFilter(i) }
                    }
                chips.add(chip)
                row.addView(
                    chip,
                    Nx.wrap().also {
                        if (i > 0) it.marginStart = Tok.px(ctx, R.dimen.nx_space_2)
                    },
                )
            }
        col.addFull(row, R.dimen.nx_space_4)
        col.addFull(list, R.dimen.nx_space_4)
        // Passes false because nothing has loaded during construction; this only checks the first
        // chip.
        setFilter(0, false)
    }

    override val view: View
        get() = root

    private fun setFilter(i: Int, redraw: Boolean = true) {
        filter = i
        chips.forEachIndexed { idx, chip -> chip.setChecked(idx == i) }
        // Changing the filter re-renders the stored result without fetching again.
        if (redraw) last?.let { render(it) }
    }

    override fun refresh() {
        // Cancelling stops an older load from storing and rendering its result after a newer
        // refresh has started.
        job?.cancel()
        // With data already shown, the old list stays visible during the reload instead of being
        // replaced by the skeleton.
        if (last == null) {
            list.removeAllViews()
            list.addView(NxStates.skeleton(ctx, 4))
        }
        host.loading(true)
        job =
            host.lifecycleScope.launch {
                val r = Repo.orders(host)
                host.loading(false)
                last = r
                render(r)
            }
    }

    /**
     * Rebuilds the list from the latest tick data, keeping the current
     * not-available flag. Skipped while a refresh is still running; an
     * unchanged result is not rendered again.
     */
    override fun onTick() {
        if (job?.isActive == true) return
        val base = last ?: return
        val derived = Repo.ordersFromTick(host) ?: return
        val withNa = Repo.Loaded(derived.items, null, base.notAvailable)
        // Skipping an equal result avoids rebuilding every row on each tick.
        if (withNa == base) return
        last = withNa
        render(withNa)
    }

    private fun render(r: Repo.Loaded<Order>) {
        host.setStrip(if (r.fromCache) NxStates.offlineStrip(ctx) else null)
        list.removeAllViews()
        if (r.notAvailable) {
            list.addFull(
                NxStates.notAvailable(ctx, ctx.getString(R.string.core_orders_not_available))
            )
        }
        val shown =
            r.items.filter {
                when (filter) {
                    // Active means not terminal and delivered means phase DELIVERED, so an order
                    // that is terminal in any other phase appears only under the third filter.
                    0 -> !it.status.isTerminal
                    1 -> it.status.phase == OrderPhase.DELIVERED
                    else -> true
                }
            }
        // The error state replaces the list only for a live result with nothing to show; a cached
        // result with an error falls through to the empty state, and matching orders still show
        // despite an error.
        if (shown.isEmpty() && r.error != null && !r.fromCache) {
            list.addFull(NxStates.error(ctx, NxMessages.of(ctx, r.error)) { refresh() }, R.dimen.nx_space_2)
            return
        }
        if (shown.isEmpty()) {
            list.addFull(
                NxStates.empty(
                    ctx,
                    R.drawable.nx_arc_detect,
                    ctx.getString(R.string.ord_empty_title),
                    ctx.getString(R.string.ord_empty_body),
                    ctx.getString(R.string.home_new_audit),
                    true,
                ) {
                    startNewAudit(host)
                },
                top = R.dimen.nx_space_2,
            )
            return
        }
        list.addFull(
            Rows.stack(
                ctx,
                shown.map { o ->
                    Rows.order(ctx, o) {
                        // Opens the detail screen for the tapped order by its id.
                        host.startActivity(
                            Nav.order(host, o.id)
                        )
                    }
                },
            ),
            R.dimen.nx_space_2,
        )
    }
}
