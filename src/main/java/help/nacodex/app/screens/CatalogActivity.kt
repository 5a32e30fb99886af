/*
 * Builds the screen where the user picks codebase areas, a preset, an audit depth and an optional
 * note, and shows a live price for that choice. Every tap produces a new AuditSelection that goes
 * through applySelection. applySelection stores the selection in AuditFlow, restyles tiles and
 * chips, rewrites the size line and then calls requote. requote waits briefly, fetches quotes for
 * the current choice and for both depths in parallel, and renders either the price or an error
 * with a retry button. Continue stays disabled until a quote arrives, and it leads to checkout
 * only for tiers that need no review.
 */
package help.nacodex.app.screens

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope

import help.nacodex.app.R
import help.nacodex.app.catalog.AuditCatalog
import help.nacodex.app.catalog.AuditSelection
import help.nacodex.app.data.PayCurrency
import help.nacodex.app.data.Quote
import help.nacodex.app.flow.AuditFlow
import help.nacodex.app.net.ApiError
import help.nacodex.app.net.ApiResult
import help.nacodex.app.net.getOrNull
import help.nacodex.app.ui.ButtonKind
import help.nacodex.app.ui.CardKind
import help.nacodex.app.ui.Fmt
import help.nacodex.app.ui.Nx
import help.nacodex.app.ui.NxActivity
import help.nacodex.app.ui.NxButton
import help.nacodex.app.ui.NxChip
import help.nacodex.app.ui.NxMessages
import help.nacodex.app.ui.TextLevel
import help.nacodex.app.ui.Tok
import help.nacodex.app.ui.addFull

import java.math.BigDecimal

import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The audit catalog: area picker, depth choice and a live quote panel.
 */
class CatalogActivity : NxActivity() {

    /**
     * DEBOUNCE_MS is the wait before quoting starts, so a rapid run of taps cancels earlier jobs
     * before they reach the gateway. TAG_CHECK marks each tile's check icon so applySelection can
     * find it without holding a reference.
     */
    private companion object { const val DEBOUNCE_MS = 250L; const val TAG_CHECK = "check" }

    internal lateinit var catalog: AuditCatalog
    /**
     * Always replaced whole by applySelection, never changed in place, so requote can snapshot it
     * safely.
     */
    private lateinit var selection: AuditSelection

    /**
     * Filled by tile(). The "full" key is styled differently from area keys in applySelection.
     */
    private val tiles = HashMap<String, View>()      // area id (+ "full") → tile view

    private lateinit var sizeLine: TextView
    private lateinit var largeNote: TextView
    private lateinit var depthStd: NxChip
    private lateinit var depthDeep: NxChip
    private lateinit var depthHint: TextView

    /**
     * Assigned inside quotePanel, which must run before the first applySelection because that
     * method writes panelSub and cont.
     */
    private lateinit var panelTitle: TextView
    private lateinit var panelSub: TextView
    private lateinit var panelTotal: TextView
    private lateinit var panelOthers: TextView
    private lateinit var panelRate: TextView
    private lateinit var panelMin: TextView
    private lateinit var breakdown: LinearLayout
    private lateinit var panelError: LinearLayout
    private lateinit var cont: NxButton

    /**
     * quote holds the last successful quote and is null after an error. deepDelta is deep minus
     * standard in USDC, or null when either quote lacks a USDC line or the other-depth request
     * failed.
     */
    private var quote: Quote? = null
    private var deepDelta: BigDecimal? = null
    /**
     * The pending quote coroutine. It is cancelled whenever a new one starts, so only the latest
     * selection's result is rendered.
     */
    private var job: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before AuditFlow.selection below, so that call reads whatever restore loaded.
        AuditFlow.restore(this)
        catalog = AuditCatalog.load(this)
        selection = AuditFlow.selection(catalog)

        val col = column()

        // Codebase areas — Full audit hero first, then each area the catalog offers.
        col.addFull(Nx.label(this, getString(R.string.cat_areas_label)))
        // Tapping this tile selects every code area id; see onTile.
        fullTile = tile("full", R.drawable.ic_nx_star, R.string.cat_full_audit, R.string.cat_full_audit_sub, addOn = false)
        col.addFull(fullTile)

        data class Def(val id: String, val icon: Int, val title: Int, val sub: Int)
        // Areas without a catalog product are dropped, so the tile count can vary and may be odd.
        val defs = listOf(
            Def("integrations_security", R.drawable.ic_nx_shield, R.string.cat_area_security, R.string.cat_area_security_sub),
            Def("android_ui", R.drawable.ic_nx_phone, R.string.cat_area_android, R.string.cat_area_android_sub),
            Def("backend_data", R.drawable.ic_nx_database, R.string.cat_area_backend, R.string.cat_area_backend_sub),
            Def("architecture", R.drawable.ic_nx_layers, R.string.cat_area_architecture, R.string.cat_area_architecture_sub),
            Def("practice", R.drawable.ic_nx_checklist, R.string.cat_area_practice, R.string.cat_area_practice_sub),
        ).filter { catalog.product(it.id) != null }

        // For example, a 411dp-wide screen gets two columns, while a 320dp screen stacks one tile
        // per row.
        val twoCol = resources.configuration.screenWidthDp >= 360
        // two-column grid rows; an odd count leaves a spacer beside the last tile
        var pair: LinearLayout? = null
        // With five areas: i=0 starts row one, i=1 joins it with a start margin, i=2 and i=3 form
        // row two, and i=4 starts row three alone.
        defs.forEachIndexed { i, d ->
            val t = tile(d.id, d.icon, d.title, d.sub, addOn = d.id == "practice")
            if (twoCol) {
                if (i % 2 == 0) { pair = Nx.row(this, 48).also { r -> col.addFull(r, R.dimen.nx_card_gap) } }
                pair?.let {
                    val lp = Nx.weight()
                    if (i % 2 == 1) lp.marginStart = Tok.px(this, R.dimen.nx_card_gap)
                    it.addView(t, lp)
                }
            } else {
                col.addFull(t, R.dimen.nx_card_gap)
            }
        }
        // In the five-tile case, 5 % 2 == 1, so a weighted spacer keeps the last tile at half
        // width instead of stretching it.
        if (twoCol && defs.size % 2 == 1) pair?.addView(View(this), Nx.spacer().apply { marginStart = Tok.px(this@CatalogActivity, R.dimen.nx_card_gap) })

        col.addFull(Nx.label(this, getString(R.string.cat_presets_label)), R.dimen.nx_section_gap)
        val presets = Nx.row(this)
        presets.addView(Nx.chip(this, getString(R.string.cat_preset_mobile)).apply {
            // Presets return a new selection from the catalog and go through applySelection just
            // like tile taps.
            setOnClickListener { applySelection(selection.applyPreset(catalog, "mobile_app")) }
        })
        presets.addView(Nx.chip(this, getString(R.string.cat_preset_backend)).apply {
            setOnClickListener { applySelection(selection.applyPreset(catalog, "backend_service")) }
        }, Nx.wrap().apply { marginStart = Tok.px(this@CatalogActivity, R.dimen.nx_space_2) })
        col.addFull(presets)

        sizeLine = Nx.text(this, TextLevel.META, "", R.color.nx_text, bold = true)
        col.addFull(sizeLine, R.dimen.nx_section_gap)
        largeNote = Nx.text(this, TextLevel.SECONDARY, getString(R.string.cat_large_quote_only), R.color.nx_warn); largeNote.visibility = View.GONE
        col.addFull(largeNote, R.dimen.nx_space_1)

        col.addFull(Nx.label(this, getString(R.string.cat_depth_label)), R.dimen.nx_section_gap)
        // "medium" and "high" are the same depth ids that requote and applySelection test against.
        depthStd = Nx.chip(this, getString(R.string.cat_depth_standard)).apply { setOnClickListener { applySelection(selection.withDepth("medium")) } }
        depthDeep = Nx.chip(this, getString(R.string.cat_depth_deep)).apply { setOnClickListener { applySelection(selection.withDepth("high")) } }
        col.addFull(Nx.row(this).apply {
            addView(depthStd, Nx.weight())
            addView(depthDeep, Nx.weight().apply { marginStart = Tok.px(this@CatalogActivity, R.dimen.nx_space_2) })
        })
        depthHint = Nx.text(this, TextLevel.META, "", R.color.nx_subtext)
        col.addFull(depthHint, R.dimen.nx_space_2)

        col.addFull(noteDisclosure(), R.dimen.nx_section_gap)

        // quotePanel() is evaluated here, which creates the panel views and cont before
        // applySelection touches them on the next line.
        setScreen(pushedBar(getString(R.string.cat_title)), col, quotePanel())
        // persist=false redraws the loaded selection without writing it back, but it still
        // triggers the first quote.
        applySelection(selection, persist = false)
    }

    private lateinit var fullTile: View

    /* ── tiles ──────────────────────────────────────────────────── */

    private fun tile(id: String, glyph: Int, title: Int, sub: Int, addOn: Boolean): View {
        val card = Nx.card(this, CardKind.TILE).apply {
            isClickable = true; isFocusable = true
            minimumHeight = Tok.px(this@CatalogActivity, R.dimen.nx_row_height)
            setOnClickListener { onTile(id) }
        }
        card.addView(Nx.row(this).apply {
            addView(Nx.glyphBox(this@CatalogActivity, glyph, R.color.nx_icon, R.color.nx_card2))
            addView(View(this@CatalogActivity), Nx.spacer())
            if (addOn) addView(Nx.badge(this@CatalogActivity, getString(R.string.core_add_on), R.color.nx_subtext, R.color.nx_sev_low_soft))
            // The tag lets applySelection toggle this icon's visibility per tile.
            addView(Nx.icon(this@CatalogActivity, R.drawable.ic_nx_check, R.color.nx_blue).apply { tag = TAG_CHECK })
        })
        card.addFull(Nx.text(this, TextLevel.HEADING, getString(title)), R.dimen.nx_space_3)
        card.addFull(Nx.text(this, TextLevel.SECONDARY, getString(sub), R.color.nx_subtext), R.dimen.nx_space_1)
        // A repeated id would replace the earlier entry, and the earlier tile would stop being
        // restyled.
        tiles[id] = card
        return card
    }

    /**
     * Full active, tap "android_ui": the areas become {android_ui}. Otherwise the area is toggled,
     * and if that empties the set, every code area is selected again.
     */
    private fun onTile(id: String) {
        val next = when {
            id == "full" -> selection.copy(areas = catalog.codeAreaIds.toSet())
            selection.isFull(catalog) -> selection.copy(areas = setOf(id))   // leaving Full: deselect Full, leave only this area
            else -> selection.toggle(catalog, id)
        }
        // an empty selection falls back to all code areas
        applySelection(if (next.areas.isEmpty()) next.copy(areas = catalog.codeAreaIds.toSet()) else next)
    }

    /* ── apply: persist, flip tiles, copy size line, reprice ────── */

    private fun applySelection(s: AuditSelection, persist: Boolean = true) {
        // Assigned first so the requote at the end captures the new selection.
        selection = s
        if (persist) AuditFlow.setSelection(this, s)
        // When the selection is full, only the "full" tile shows as selected; area tiles appear
        // off even though every area is in the set.
        val full = s.isFull(catalog)
        tiles.forEach { (id, card) ->
            val on = if (id == "full") full else (!full && s.areas.contains(id))
            card.isSelected = on
            card.findViewWithTag<View>(TAG_CHECK)?.visibility = if (on) View.VISIBLE else View.INVISIBLE
            // Gives accessibility services a selected or not-selected state for each tile.
            ViewCompat.setStateDescription(card, getString(if (on) R.string.core_selected else R.string.core_not_selected))
        }

        // Only "high" counts as deep; any other depth id is shown as standard.
        val deep = s.depthId == "high"
        depthStd.setChecked(!deep); depthDeep.setChecked(deep)
        depthHint.text = getString(if (deep) R.string.cat_depth_deep_hint else R.string.cat_depth_standard_hint)

        val tier = s.tier(catalog)
        sizeLine.text = getString(R.string.cat_size_line, Fmt.sizeKb(s.sizeKb), Fmt.tierLabel(tier), Fmt.eta(tier, if (deep) "high" else "medium"))
        // A null tier means no tier fits the size. Both null and review tiers show the warning
        // note and relabel the button to request a quote.
        val requiresQuote = tier == null || tier.requiresReview
        largeNote.visibility = if (requiresQuote) View.VISIBLE else View.GONE
        panelSub.text = listOf(Fmt.areas(catalog, s.areas), getString(if (deep) R.string.cat_depth_deep else R.string.cat_depth_standard), Fmt.sizeKb(s.sizeKb)).joinToString(" · ")
        cont.text = getString(if (requiresQuote) R.string.core_request_quote else R.string.cat_continue)

        // Always last, so pricing uses the selection and labels just set.
        requote()
    }

    /* ── quote panel ────────────────────────────────────────────── */

    private fun quotePanel(): View {
        val col = Nx.col(this)
        val panel = Nx.card(this, CardKind.PRICE)
        panel.addView(Nx.row(this, 48).apply {
            addView(Nx.col(this@CatalogActivity).also { c ->
                panelTitle = Nx.label(this@CatalogActivity, getString(R.string.cat_quote_label)); c.addView(panelTitle)
                panelSub = Nx.text(this@CatalogActivity, TextLevel.SECONDARY, "", R.color.nx_subtext); c.addView(panelSub)
            }, Nx.weight())
            addView(Nx.col(this@CatalogActivity).also { c ->
                c.gravity = Gravity.END
                panelTotal = Nx.text(this@CatalogActivity, TextLevel.DISPLAY, "-", bold = true).apply { gravity = Gravity.END }; c.addView(panelTotal)
                panelOthers = Nx.text(this@CatalogActivity, TextLevel.META, "", R.color.nx_subtext, bold = true).apply { gravity = Gravity.END }; c.addView(panelOthers)
                panelRate = Nx.text(this@CatalogActivity, TextLevel.META, "", R.color.nx_dim).apply { gravity = Gravity.END }; c.addView(panelRate)
                // The minimum-order notice stays hidden until renderQuote checks the total.
                panelMin = Nx.text(this@CatalogActivity, TextLevel.META, getString(R.string.core_min_order), R.color.nx_subtext).apply { gravity = Gravity.END; visibility = View.GONE }; c.addView(panelMin)
            })
        })
        // breakdown: area lines, code size and total, shown by the toggle button
        breakdown = Nx.col(this).apply { visibility = View.GONE }
        // Shows or hides the breakdown rows, which renderQuote rebuilds on every successful quote.
        panel.addFull(Nx.button(this, ButtonKind.TEXT, getString(R.string.cat_quote_breakdown)) { breakdown.visibility = if (breakdown.visibility == View.VISIBLE) View.GONE else View.VISIBLE }, R.dimen.nx_space_1)
        panel.addFull(breakdown)
        // error slot under the panel
        panelError = Nx.col(this).apply { visibility = View.GONE }
        panel.addFull(panelError, R.dimen.nx_space_2)
        col.addFull(panel)
        cont = Nx.button(this, ButtonKind.PRIMARY, getString(R.string.cat_continue)) { onContinue() }
        col.addFull(cont, R.dimen.nx_space_3)
        return col
    }

    /**
     * Cancels any pending job, clears the price fields and disables Continue, which only
     * renderQuote re-enables.
     */
    internal fun requote() {
        job?.cancel()
        cont.isEnabled = false
        panelTotal.text = "-"; panelOthers.text = ""; panelRate.text = ""; panelMin.visibility = View.GONE
        panelError.visibility = View.GONE
        loading(true)
        // Snapshot of the selection, so taps made while this job runs do not change what it
        // prices.
        val s = selection
        job = lifecycleScope.launch {
            // The delay is a cancellation point: if a newer tap cancels the job here, no request
            // is sent.
            delay(DEBOUNCE_MS)
            val gw = gateway
            // All three requests start together. The one matching the current depth duplicates
            // main, so only the opposite-depth result is read.
            val main = async { requoteMain(s, gw, this@CatalogActivity) }
            val std = async { requoteStd(s, gw, this@CatalogActivity) }
            val deep = async { requoteDeep(s, gw, this@CatalogActivity) }
            val q = main.await()
            val other = if (s.depthId == "high") std.await() else deep.await()
            // Loading ends only after both main and the other-depth request have finished.
            loading(false)
            when (q) {
                is ApiResult.Ok -> {
                    quote = q.value; AuditFlow.quote = q.value
                    // Deep selected, main 120 and standard 80 gives 120 - 80 = 40. Standard
                    // selected, main 80 and deep 120 gives 120 - 80 = 40. The value is always deep
                    // minus standard.
                    val delta = other?.getOrNull()?.let { o ->
                        val cr = q.value.lines.firstOrNull { it.currency == PayCurrency.USDC }?.amount
                        val oc = o.lines.firstOrNull { it.currency == PayCurrency.USDC }?.amount
                        if (cr != null && oc != null) (if (s.depthId == "high") cr - oc else oc - cr) else null
                    }
                    deepDelta = delta
                    renderQuote(q.value)
                }
                is ApiResult.Err -> {
                    quote = null; AuditFlow.quote = null; panelTotal.text = "-"
                    panelError.removeAllViews()
                    // Unavailable, network and server errors share one generic message; other
                    // error kinds get the text from NxMessages.
                    val msg = if (q.error.isNotAvailable() || q.error.kind == ApiError.Kind.NETWORK || q.error.kind == ApiError.Kind.SERVER)
                        getString(R.string.cat_quote_error) else NxMessages.of(this@CatalogActivity, q.error)
                    panelError.addView(Nx.text(this@CatalogActivity, TextLevel.SECONDARY, msg, R.color.nx_bad))
                    // Retry re-runs requote with whatever selection is current by then.
                    panelError.addFull(Nx.button(this@CatalogActivity, ButtonKind.SECONDARY, getString(R.string.action_retry), RequoteCallback(this@CatalogActivity)), R.dimen.nx_space_2)
                    panelError.visibility = View.VISIBLE
                    cont.isEnabled = false
                }
            }
        }
    }

    private fun renderQuote(q: Quote) {
        // The USDC line is the headline figure; without one, the USD total is shown instead.
        val usdc = q.lines.firstOrNull { it.currency == PayCurrency.USDC }
        panelTotal.text = if (usdc != null) "${Fmt.amount(usdc)} USDC" else Fmt.usd(q.totalUsd)
        panelOthers.text = q.lines.filter { it.currency != PayCurrency.USDC }.joinToString(" · ", transform = AmountLabel)
        panelRate.text = getString(R.string.chk_rate_as_of, q.ratesAsOf)
        panelTitle.text = getString(R.string.cat_quote_label)
        // atMinimum is given totalCr, not the displayed USDC amount.
        panelMin.visibility = if (catalog.atMinimum(q.totalCr)) View.VISIBLE else View.GONE

        // deep chip shows its extra cost over standard when that is positive
        val d = deepDelta
        // With deepDelta 40, the deep chip gets a second line reading "+" plus that amount in
        // USDC. A null, zero or negative delta leaves the plain label.
        depthDeep.text = if (d != null && d.signum() > 0) getString(R.string.cat_depth_deep) + "\n+" + Fmt.amount(d, 2) + " USDC" else getString(R.string.cat_depth_deep)

        breakdown.removeAllViews()
        // The rows are rebuilt from scratch: one per effective product with an empty value, then
        // code size, then the total copied from panelTotal.
        selection.effectiveProducts(catalog).forEach { p ->
            breakdown.addFull(Rows.keyValue(this, getString(R.string.cat_quote_line_area, p.title), ""), R.dimen.nx_space_1)
        }
        breakdown.addFull(Rows.keyValue(this, getString(R.string.cat_quote_line_code, Fmt.sizeKb(selection.sizeKb)), ""), R.dimen.nx_space_1)
        breakdown.addFull(Rows.keyValue(this, getString(R.string.chk_total), panelTotal.text, true), R.dimen.nx_space_1)
        cont.isEnabled = true
    }

    /* ── note ───────────────────────────────────────────────────── */

    private fun noteDisclosure(): View {
        val col = Nx.col(this)
        val box = Nx.input(this, getString(R.string.cat_symptoms_hint), 2000, true)
        box.setText(AuditFlow.notes)
        // The note box starts hidden unless a non-blank note was already saved.
        box.visibility = if (AuditFlow.notes.isNotBlank()) View.VISIBLE else View.GONE
        box.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
            override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
            // Every edit stores the note in AuditFlow and saves it immediately.
            override fun afterTextChanged(s: Editable?) { AuditFlow.notes = s?.toString().orEmpty(); AuditFlow.save(this@CatalogActivity) }
        })
        val toggle = Nx.button(this, ButtonKind.TEXT, getString(R.string.cat_symptoms_label)).icon(R.drawable.ic_nx_expand_more).apply { gravity = Gravity.START or Gravity.CENTER_VERTICAL }
        toggle.setOnClickListener {
            box.visibility = if (box.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            // The content description names the action the next tap will perform.
            toggle.contentDescription = getString(if (box.visibility == View.VISIBLE) R.string.cd_collapse else R.string.cd_expand)
        }
        col.addFull(toggle)
        col.addFull(box, R.dimen.nx_space_2)
        return col
    }

    /* ── continue ───────────────────────────────────────────────── */

    private fun onContinue() {
        val tier = selection.tier(catalog)
        // Tiers with no match or needing review never reach checkout from here.
        if (tier == null || tier.requiresReview) {
            notAvailable() // tiers that need review are quoted on request
            return
        }
        // other tiers go to checkout once a quote is held
        if (quote == null) return
        startActivity(Nav.checkout(this))
    }
}
