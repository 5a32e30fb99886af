package help.nacodex.app.ui

import android.content.Context
import android.content.res.ColorStateList
import android.util.TypedValue
import androidx.annotation.DimenRes
import androidx.core.content.ContextCompat
import help.nacodex.app.R
import help.nacodex.app.data.Contribution
import help.nacodex.app.data.ContributionBadge
import help.nacodex.app.data.ContributionTier
import help.nacodex.app.data.DisplayStatus
import help.nacodex.app.data.Order
import help.nacodex.app.data.OrderPhase
import help.nacodex.app.data.OrderStatus
import help.nacodex.app.data.Severity
import kotlin.math.roundToInt

/**
 * Design tokens → actual colours/dimensions. Accent colours are resolved through theme attributes ([attr]),
 * and the mapping of states to colours and texts is done here too.
 */
object Tok {

    /** `@color/nx_*` → ARGB int. */
    fun c(ctx: Context, id: Int): Int = ContextCompat.getColor(ctx, id)

    /** State list (colour resource) → ColorStateList. Without one, builds a single colour. */
    fun csl(ctx: Context, id: Int): ColorStateList =
        ContextCompat.getColorStateList(ctx, id) ?: ColorStateList.valueOf(c(ctx, id))

    /** Resolves a theme attribute to a colour. If it is missing or not a colour, uses the [fallback] colour resource. */
    fun attr(ctx: Context, attrRes: Int, fallback: Int): Int {
        val tv = TypedValue()
        if (!ctx.theme.resolveAttribute(attrRes, tv, true)) return c(ctx, fallback)
        return if (tv.resourceId != 0) c(ctx, tv.resourceId)
        else if (tv.type in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT) tv.data
        else c(ctx, fallback)
    }

    /** Whether the gold treatment applies, judged by whether the theme defines the `nxAccentFill` attribute. */
    fun isGold(ctx: Context): Boolean =
        ctx.theme.resolveAttribute(R.attr.nxAccentFill, TypedValue(), true)

    /** This theme's accent colour. */
    fun accent(ctx: Context): Int = attr(ctx, R.attr.nxAccent, R.color.nx_blue)

    /** Accent surface (CTA fill) colour. */
    fun accentFill(ctx: Context): Int = attr(ctx, R.attr.nxAccentFill, R.color.nx_blue)

    /** Colour of text/icons on the accent surface. */
    fun onAccent(ctx: Context): Int = attr(ctx, R.attr.nxOnAccent, R.color.nx_on_blue)

    /** Accent container colour: the gold container under the gold treatment, otherwise the blue one. */
    fun accentContainer(ctx: Context): Int =
        c(ctx, if (isGold(ctx)) R.color.nx_gold_container else R.color.nx_blue_container)

    /** State list for disabled / checked (selected) / pressed / default. States not given equal [def]. */
    fun states(def: Int, pressed: Int = def, selected: Int = def, disabled: Int = def): ColorStateList =
        ColorStateList(
            arrayOf(
                intArrayOf(-android.R.attr.state_enabled),
                intArrayOf(android.R.attr.state_checked),
                intArrayOf(android.R.attr.state_selected),
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf()
            ),
            intArrayOf(disabled, selected, selected, pressed, def)
        )

    fun dp(ctx: Context, v: Int): Int = (v * ctx.resources.displayMetrics.density).roundToInt()
    fun dpf(ctx: Context, v: Float): Float = v * ctx.resources.displayMetrics.density

    /** Reads a dimens resource as a pixel value. */
    fun px(ctx: Context, @DimenRes id: Int): Int = ctx.resources.getDimensionPixelSize(id)
    fun pxf(ctx: Context, @DimenRes id: Int): Float = ctx.resources.getDimension(id)

    // ── State → display (colour/text) ──

    /** Finding severity → (accent colour, soft background). The level text is [severityLabel]. */
    fun severity(s: Severity): Pair<Int, Int> = when (s) {
        Severity.CRITICAL -> R.color.nx_sev_critical to R.color.nx_sev_critical_soft
        Severity.HIGH -> R.color.nx_sev_high to R.color.nx_sev_high_soft
        Severity.MEDIUM -> R.color.nx_sev_medium to R.color.nx_sev_medium_soft
        Severity.LOW -> R.color.nx_sev_low to R.color.nx_sev_low_soft
        Severity.INFO -> R.color.nx_sev_info to R.color.nx_sev_info_soft
    }

    /** Finding severity → level text resource. */
    fun severityLabel(s: Severity): Int = when (s) {
        Severity.CRITICAL -> R.string.sev_critical
        Severity.HIGH -> R.string.sev_high
        Severity.MEDIUM -> R.string.sev_medium
        Severity.LOW -> R.string.sev_low
        Severity.INFO -> R.string.sev_info
    }

    /** Order phase ([OrderPhase]) → (text, accent colour, soft background). */
    fun orderPhase(p: OrderPhase): Triple<Int, Int, Int> = when (p) {
        OrderPhase.PAID -> Triple(R.string.ord_status_paid, R.color.nx_blue, R.color.nx_blue_soft)
        OrderPhase.AWAITING_CODE -> Triple(R.string.ord_status_uploading, R.color.nx_warn, R.color.nx_sev_medium_soft)
        OrderPhase.RECEIVED -> Triple(R.string.core_ord_received, R.color.nx_blue, R.color.nx_blue_soft)
        OrderPhase.CHECKING -> Triple(R.string.ord_status_checking, R.color.nx_blue, R.color.nx_blue_soft)
        OrderPhase.RUNNING -> Triple(R.string.ord_status_running, R.color.nx_blue, R.color.nx_blue_soft)
        OrderPhase.DELIVERED -> Triple(R.string.ord_status_delivered, R.color.nx_good, R.color.nx_good_soft)
        OrderPhase.FAILED -> Triple(R.string.ord_status_failed, R.color.nx_bad, R.color.nx_sev_critical_soft)
    }

    /** An order's card badge, decided by its display status ([DisplayStatus]). */
    fun orderBadge(o: Order): Triple<Int, Int, Int> = displayBadge(o.display)

    /** Display status ([DisplayStatus]) → (text, accent colour, soft background). Some delegate to [orderPhase]. */
    fun displayBadge(d: DisplayStatus): Triple<Int, Int, Int> = when (d) {
        DisplayStatus.PAID -> orderPhase(OrderPhase.PAID)
        DisplayStatus.AWAITING_CODE -> orderPhase(OrderPhase.AWAITING_CODE)
        DisplayStatus.RECEIVED -> Triple(R.string.core_ord_received, R.color.nx_blue, R.color.nx_blue_soft)
        DisplayStatus.QUEUED -> Triple(R.string.core_ord_queued, R.color.nx_blue, R.color.nx_blue_soft)
        DisplayStatus.RUNNING -> Triple(R.string.ord_status_running, R.color.nx_blue, R.color.nx_blue_soft)
        DisplayStatus.REVIEW -> Triple(R.string.core_ord_review, R.color.nx_blue, R.color.nx_blue_soft)
        DisplayStatus.DELIVERED -> orderPhase(OrderPhase.DELIVERED)
        DisplayStatus.FAILED -> Triple(R.string.core_ord_failed, R.color.nx_bad, R.color.nx_sev_critical_soft)
        DisplayStatus.REFUNDED -> orderPhase(OrderPhase.FAILED) // a refund shows the failed phase's badge
    }

    /** Order status ([OrderStatus]) → badge. Failed and user-cancelled share the failed badge; the rest get the phase badge. */
    fun orderBadge(s: OrderStatus): Triple<Int, Int, Int> = when (s) {
        OrderStatus.FAILED, OrderStatus.USER_CANCELED -> Triple(R.string.core_ord_failed, R.color.nx_bad, R.color.nx_sev_critical_soft)
        else -> orderPhase(s.phase)
    }

    /** Contribution tier/status → (text, accent colour, soft background). Submitted is pending; in review or without a tier is evaluating. */
    fun tierStamp(tier: ContributionTier?, badge: ContributionBadge): Triple<Int, Int, Int> = when {
        badge == ContributionBadge.SUBMITTED -> Triple(R.string.con_status_pending, R.color.nx_blue, R.color.nx_blue_soft)
        badge == ContributionBadge.IN_REVIEW || tier == null -> Triple(R.string.con_status_evaluating, R.color.nx_blue, R.color.nx_blue_soft)
        tier == ContributionTier.MAJOR -> Triple(R.string.con_tier_major, R.color.nx_good, R.color.nx_good_soft)
        tier == ContributionTier.MEDIUM -> Triple(R.string.con_tier_medium, R.color.nx_gold, R.color.nx_gold_soft)
        tier == ContributionTier.MINOR -> Triple(R.string.con_tier_minor, R.color.nx_subtext, R.color.nx_sev_low_soft)
        else -> Triple(R.string.con_tier_null, R.color.nx_dim, R.color.nx_sev_low_soft) // NONE
    }

    /** Contribution card stamp → (origin fmt text, accent colour, soft background). Audit findings use the status badge, others [tierStamp]. */
    fun contributionStamp(ctx: Context, c: Contribution): Triple<String, Int, Int> {
        if (c.isAuditFindings) {
            val (badge, color, soft) = when (c.status.badge) {
                ContributionBadge.SUBMITTED -> Triple(R.string.con_status_pending, R.color.nx_blue, R.color.nx_blue_soft)
                ContributionBadge.IN_REVIEW -> Triple(R.string.con_status_evaluating, R.color.nx_blue, R.color.nx_blue_soft)
                ContributionBadge.ACCEPTED -> Triple(R.string.con_disc_checked, R.color.nx_good, R.color.nx_good_soft)
                ContributionBadge.NOT_ACCEPTED -> Triple(R.string.con_disc_checked, R.color.nx_subtext, R.color.nx_sev_low_soft)
            }
            return Triple(ctx.getString(R.string.origin_findings_fmt, ctx.getString(badge)), color, soft)
        }
        val (tier, color, soft) = tierStamp(c.tier, c.status.badge)
        return Triple(ctx.getString(R.string.origin_contribution_fmt, ctx.getString(tier)), color, soft)
    }

    // ── Score bands: score range → (level text, colour). ──
    fun band(score: Int): Pair<Int, Int> = when {
        score >= 900 -> R.string.band_excellent to R.color.nx_good
        score >= 750 -> R.string.band_good to R.color.nx_blue
        score >= 600 -> R.string.band_acceptable to R.color.nx_gold
        score >= 400 -> R.string.band_concerning to R.color.nx_sev_high
        else -> R.string.band_critical to R.color.nx_sev_critical
    }
}
