/*
 * Builds a home tab with a fixed entry card that opens the contribute flow, followed by a list of
 * the user's contributions loaded asynchronously from Repo.contributions. The constructor lays out
 * the card, a section label and the empty list once. Each refresh cancels any load still running,
 * shows the host's loading indicator, then swaps the list's contents for exactly one state view
 * chosen from the returned page. The error state's retry action calls refresh again, so the shared
 * job field also stops retries from overlapping.
 */
package help.nacodex.app.screens

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import help.nacodex.app.R
import help.nacodex.app.ui.ButtonKind
import help.nacodex.app.ui.Nx
import help.nacodex.app.ui.NxMessages
import help.nacodex.app.ui.NxStates
import help.nacodex.app.ui.TextLevel
import help.nacodex.app.ui.addFull
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Home contribute tab. Entry card + my contributions list + 4-state (not available, error, empty, items). */
class ContributeTab(host: HomeActivity, ctx: Context) : HomeActivity.Tab(host, ctx) {
    override val view: View
    private val list: LinearLayout = Nx.col(ctx)
    /**
     * Holds the current load so the next refresh can cancel it; it is null until the first
     * refresh.
     */
    private var job: Job? = null

    init {
        // The root becomes the tab's view, while the card, label and list are added to body.
        val (root, body) = tabColumn(ctx)
        view = root
        val entry = Nx.card(ctx)
        entry.addView(
            Nx.text(
                ctx, TextLevel.HEADING,
                ctx.getString(R.string.con_entry_title),
            ),
        )
        entry.addFull(
            Nx.text(
                ctx, TextLevel.SECONDARY, ctx.getString(R.string.con_entry_sub),
                R.color.nx_subtext,
            ),
            R.dimen.nx_space_1,
        )
        entry.addFull(
            Nx.button(
                ctx, ButtonKind.GOLD, ctx.getString(R.string.con_start),
            ) { host.startActivity(Nav.contribute(host)) },
            R.dimen.nx_space_4,
        )
        entry.addFull(
            Nx.text(
                ctx, TextLevel.MICRO, ctx.getString(R.string.con_counts_label),
                R.color.nx_dim,
            ),
            R.dimen.nx_space_4,
        )
        entry.addFull(
            Nx.text(
                ctx, TextLevel.MICRO, ctx.getString(R.string.con_counts_items),
                R.color.nx_dim,
            ).apply { isAllCaps = false },
            R.dimen.nx_space_1,
        )
        body.addFull(entry)
        body.addFull(Nx.label(ctx, ctx.getString(R.string.con_mine)), R.dimen.nx_section_gap)
        body.addFull(list)
    }

    override fun refresh() {
        job?.cancel()
        // The skeleton appears only when the list has no children, so later refreshes keep the old
        // rows on screen until the new result replaces them.
        if (list.childCount == 0) list.addView(NxStates.skeleton(ctx, 3))
        host.loading(true)
        job = host.lifecycleScope.launch {
            val page = Repo.contributions(host)
            host.loading(false)
            // The offline strip is shown only when the page came from cache; otherwise null is
            // passed.
            host.setStrip(if (page.fromCache) NxStates.offlineStrip(ctx) else null)
            list.removeAllViews()
            // Branch order sets priority: notAvailable wins, and an error shows only when there
            // are no items, so a cached page with two items and an error still lists both items.
            when {
                page.notAvailable -> list.addFull(NxStates.notAvailable(ctx, ctx.getString(R.string.core_contrib_not_available)))
                page.items.isEmpty() && page.error != null ->
                    list.addFull(NxStates.error(ctx, NxMessages.of(ctx, page.error)) { refresh() })
                page.items.isEmpty() ->
                    list.addFull(NxStates.empty(
                        ctx, R.drawable.nx_arc_write,
                        ctx.getString(R.string.con_empty_title),
                        ctx.getString(R.string.con_empty_body),
                        ctx.getString(R.string.con_start),
                        true, ButtonKind.GOLD,
                    ) { host.startActivity(Nav.contribute(host)) })
                else -> list.addFull(
                    Rows.stack(ctx, page.items.map { c ->
                        Rows.contribution(ctx, c) {
                            // Each row opens its contribution's detail screen by that
                            // contribution's id.
                            host.startActivity(Nav.contribution(host, c.id))
                        }
                    }),
                )
            }
        }
    }
}
