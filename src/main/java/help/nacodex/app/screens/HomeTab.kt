/*
 * Builds the home tab's scrolling column: a strip of two status tiles, two action cards, a
 * "recent" header and a list of recent orders and contributions. refresh cancels any running load,
 * shows a placeholder and the host spinner, fetches orders and contributions concurrently in the
 * host's lifecycle scope, stores both results and renders them. onTick is a quieter path that
 * re-renders only when newly polled orders differ, reusing the stored contributions, so it does
 * nothing until one full refresh has finished. render clears and rebuilds the strip and recent
 * list on every call, so it can safely run many times.
 */
package help.nacodex.app.screens

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import help.nacodex.app.R
import help.nacodex.app.data.Contribution
import help.nacodex.app.data.Order
import help.nacodex.app.ui.ButtonKind
import help.nacodex.app.ui.CardKind
import help.nacodex.app.ui.Nx
import help.nacodex.app.ui.NxMessages
import help.nacodex.app.ui.NxStates
import help.nacodex.app.ui.TextLevel
import help.nacodex.app.ui.Tok
import help.nacodex.app.ui.addFull
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/** Home: quick actions, status tiles, recent activity. */
class HomeTab(host: HomeActivity, ctx: Context) : HomeActivity.Tab(host, ctx) {

    /**
     * Created empty here; its tiles come only from render, which removes and re-adds them on every
     * call.
     */
    private val strip = Nx.row(ctx, 48)
    private val recent = Nx.col(ctx)
    override val view: View
    private val col: LinearLayout
    /**
     * The load in flight; refresh cancels it before starting another, so an older load cannot
     * render over a newer one, and onTick stays idle while it runs.
     */
    private var job: Job? = null
    /**
     * Results of the last full load or changed tick; onTick compares new orders against lastOrders
     * and cannot render without lastContribs.
     */
    private var lastOrders: Repo.Loaded<Order>? = null
    private var lastContribs: Repo.Loaded<Contribution>? = null

    init {
        val (scrollView, column) = tabColumn(ctx)
        view = scrollView
        col = column
        addFull(col, strip)
        // Quick actions: new audit and contribute.
        addFull(col, actions(), R.dimen.nx_section_gap)

        val header = Nx.row(ctx)
        header.addView(
            Nx.label(ctx, ctx.getString(R.string.home_recent)),
            Nx.weight()
        )
        header.addView(
            Nx.button(ctx, ButtonKind.TEXT, ctx.getString(R.string.home_see_all)) {
                // "See all" switches the host to the orders tab rather than opening a new screen.
                host.select(Nav.TAB_ORDERS)
            }
        )
        addFull(col, header, R.dimen.nx_section_gap)
        addFull(col, recent)
    }

    /** Two equal action cards: audit (blue) and contribution (gold). Narrow screens stack vertically. */
    private fun actions(): View {
        // A 320dp-wide screen fails this check, so the cards stack vertically; at 360dp or more
        // they share one row with equal weights.
        val wide = ctx.resources.configuration.screenWidthDp >= 360
        val row = if (wide) Nx.row(ctx, 48) else Nx.col(ctx)
        val audit = actionCard(
            R.drawable.ic_nx_layers, R.color.nx_blue, R.color.nx_blue_container,
            R.string.home_new_audit, R.string.home_new_audit_sub
        ) { startNewAudit(host) }
        val contribute = actionCard(
            R.drawable.ic_nx_contribute, R.color.nx_gold, R.color.nx_gold_container,
            R.string.home_contribute, R.string.home_contribute_sub
        ) { host.startActivity(Nav.contribute(host)) }

        if (wide) {
            row.addView(audit, Nx.weight())
            // Only the second card gets a start margin, which puts the gap between the cards and
            // not at the row's edge.
            row.addView(contribute, Nx.weight().apply {
                marginStart = Tok.px(ctx, R.dimen.nx_card_gap)
            })
        } else {
            row.addView(audit, Nx.matchWrap())
            row.addView(
                contribute,
                Nx.matchWrap(R.dimen.nx_card_gap, ctx)
            )
        }
        return row
    }

    private fun actionCard(
        glyph: Int, ink: Int, fill: Int,
        title: Int, sub: Int, onClick: () -> Unit
    ): View {
        val card = Nx.card(ctx, CardKind.TILE).apply {
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
            minimumHeight = Tok.px(ctx, R.dimen.nx_row_height)
        }
        val content = Nx.row(ctx)
        content.addView(Nx.glyphBox(ctx, glyph, ink, fill))
        // The weighted spacer takes the leftover width and pushes the chevron to the far end.
        content.addView(android.view.View(ctx), Nx.spacer())
        content.addView(Nx.icon(ctx, R.drawable.ic_nx_chevron_right, R.color.nx_dim))
        card.addView(content)
        addFull(card, Nx.text(ctx, TextLevel.HEADING, ctx.getString(title)), R.dimen.nx_space_3)
        addFull(
            card,
            Nx.text(ctx, TextLevel.SECONDARY, ctx.getString(sub), R.color.nx_subtext),
            R.dimen.nx_space_1
        )
        // Title and subtitle are joined with ". " so a screen reader announces the whole card as
        // one item.
        card.contentDescription = ctx.getString(title) + ". " + ctx.getString(sub)
        return card
    }

    private fun statTile(text: String, zero: Boolean, glyph: Int, onClick: () -> Unit): View {
        val card = Nx.card(ctx, CardKind.NESTED).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = Tok.px(ctx, R.dimen.nx_row_height)
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
        }
        // Decorative gauge glyph, hidden from accessibility services.
        val gauge = ImageView(ctx).apply {
            setImageResource(glyph)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        card.addView(gauge, LinearLayout.LayoutParams(Tok.dp(ctx, 30), Tok.dp(ctx, 20)))
        // The zero flag only changes the text colour to the dimmed one; the tile stays clickable.
        card.addView(
            Nx.text(ctx, TextLevel.SECONDARY, text, if (zero) R.color.nx_dim else R.color.nx_text)
                .apply { setPadding(Tok.px(ctx, R.dimen.nx_space_2), 0, 0, 0) },
            Nx.weight()
        )
        card.contentDescription = text
        return card
    }

    override fun refresh() {
        job?.cancel()
        // The skeleton appears only when the list is empty, so later refreshes keep the old rows
        // visible until render replaces them.
        if (recent.childCount == 0) recent.addView(NxStates.skeleton(ctx, 3))
        host.loading(true)
        job = host.lifecycleScope.launch {
            // Both async blocks start at once, so awaiting o first does not delay the
            // contributions request.
            val o = async(block = HomeTabLoadOrders(this@HomeTab))
            val c = async(block = HomeTabLoadContributions(this@HomeTab))
            val orders = o.await()   // both requests run concurrently
            val contribs = c.await()
            host.loading(false)
            lastOrders = orders
            lastContribs = contribs
            render(orders, contribs)
        }
    }

    /** Silent poll tick: never touches the spinner; renders only when the payload
     *  actually changed. */
    override fun onTick() {
        if (job?.isActive == true) return                 // don't race a manual/initial load
        val contribs = lastContribs ?: return             // need a full load first
        val orders = Repo.ordersFromTick(host) ?: return
        // List equality means identical items skip the render, unless the previous orders carried
        // an error; a render then clears that error state. When lastOrders is null the items never
        // match, so the first tick renders.
        if (orders.items == lastOrders?.items && lastOrders?.error == null) return
        lastOrders = orders
        render(orders, contribs)
    }

    private fun render(orders: Repo.Loaded<Order>, contribs: Repo.Loaded<Contribution>) {
        // Counts orders whose status is not terminal and contributions whose status is not final;
        // these two numbers drive both tiles.
        val active = orders.items.count { !it.status.isTerminal }
        val evaluating = contribs.items.count { !it.status.isFinal }

        // Status tiles; zero counts are shown dimmed.
        strip.removeAllViews()
        // Zero uses its own string instead of the plural resource; a count of 3 picks the plural
        // form for 3 and formats 3 into it.
        val activeLabel = if (active == 0) ctx.getString(R.string.core_home_no_active)
            else ctx.resources.getQuantityString(R.plurals.pl_active_orders, active, active)
        val evalLabel = if (evaluating == 0) ctx.getString(R.string.core_home_none_evaluating)
            else ctx.resources.getQuantityString(R.plurals.pl_in_evaluation, evaluating, evaluating)
        strip.addView(
            statTile(activeLabel, active == 0, R.drawable.nx_arc_detect) {
                host.select(Nav.TAB_ORDERS)
            },
            Nx.weight()
        )
        strip.addView(
            statTile(evalLabel, evaluating == 0, R.drawable.nx_arc_write) {
                host.select(Nav.TAB_CONTRIBUTE)
            },
            Nx.weight().apply { marginStart = Tok.px(ctx, R.dimen.nx_card_gap) }
        )
        // Shows the offline strip if either list came from cache, and clears it otherwise.
        host.setStrip(if (orders.fromCache || contribs.fromCache) NxStates.offlineStrip(ctx) else null)

        recent.removeAllViews()
        // An orders error takes precedence over a contributions error.
        val serverError = orders.error ?: contribs.error
        // Merge both lists by activity time, newest first; show at most 5.
        val merged = buildList<Pair<Long, View>> {
            // Each row is keyed by submission time, falling back to the update time when nothing
            // has been submitted yet.
            orders.items.forEach { o -> add((o.submittedAtMs ?: o.updatedAtMs) to Rows.order(ctx, o) {
                host.startActivity(Nav.order(host, o.id))
            }) }
            contribs.items.forEach { c -> add((c.submittedAtMs ?: c.updatedAtMs) to Rows.contribution(ctx, c) {
                host.startActivity(Nav.contribution(host, c.id))
            }) }
            // Sorting happens before take, so the cap picks from both lists together; 4 orders
            // plus 4 contributions give 8 entries, of which 5 are kept.
            sortWith(HomeTabNewestFirst())
        }.take(5)

        when {
            // The error view with its retry button appears only when nothing can be shown and the
            // orders were not served from cache; in every other empty case the plain empty state
            // is shown.
            merged.isEmpty() && serverError != null && !orders.fromCache ->
                recent.addView(NxStates.error(ctx, NxMessages.of(ctx, serverError)) { refresh() })
            merged.isEmpty() ->
                recent.addView(
                    NxStates.empty(ctx, R.drawable.nx_arc_detect,
                        ctx.getString(R.string.home_empty_title),
                        ctx.getString(R.string.home_empty_body))
                )
            else -> recent.addView(Rows.stack(ctx, merged.map { it.second }))
        }
    }
}
