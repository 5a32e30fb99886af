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
 * 디자인 토큰 → 실제 색/치수 해석. accent 계열 색은 테마 속성을 거쳐([attr]) 풀고,
 * 상태별 색·문구 매핑도 여기서 한다.
 */
object Tok {

    /** `@color/nx_*` → ARGB 정수. */
    fun c(ctx: Context, id: Int): Int = ContextCompat.getColor(ctx, id)

    /** state-list(색 자원) → ColorStateList. 없으면 단색으로 만든다. */
    fun csl(ctx: Context, id: Int): ColorStateList =
        ContextCompat.getColorStateList(ctx, id) ?: ColorStateList.valueOf(c(ctx, id))

    /** 테마 속성을 색으로 푼다. 속성이 없거나 색이 아니면 [fallback] 색 자원을 쓴다. */
    fun attr(ctx: Context, attrRes: Int, fallback: Int): Int {
        val tv = TypedValue()
        if (!ctx.theme.resolveAttribute(attrRes, tv, true)) return c(ctx, fallback)
        return if (tv.resourceId != 0) c(ctx, tv.resourceId)
        else if (tv.type in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT) tv.data
        else c(ctx, fallback)
    }

    /** 골드 treatment 여부 — 테마에 `nxAccentFill` 속성이 정의돼 있는지로 판단. */
    fun isGold(ctx: Context): Boolean =
        ctx.theme.resolveAttribute(R.attr.nxAccentFill, TypedValue(), true)

    /** 이 테마의 accent 색. */
    fun accent(ctx: Context): Int = attr(ctx, R.attr.nxAccent, R.color.nx_blue)

    /** accent 면(CTA 채움) 색. */
    fun accentFill(ctx: Context): Int = attr(ctx, R.attr.nxAccentFill, R.color.nx_blue)

    /** accent 면 위 글자/아이콘 색. */
    fun onAccent(ctx: Context): Int = attr(ctx, R.attr.nxOnAccent, R.color.nx_on_blue)

    /** accent 컨테이너 면 색 — 골드 treatment면 골드 컨테이너, 아니면 블루 컨테이너. */
    fun accentContainer(ctx: Context): Int =
        c(ctx, if (isGold(ctx)) R.color.nx_gold_container else R.color.nx_blue_container)

    /** disabled / checked(selected) / pressed / default 상태 목록. 지정하지 않은 상태는 [def]와 같다. */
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

    /** dimens 자원을 픽셀 값으로 읽는다. */
    fun px(ctx: Context, @DimenRes id: Int): Int = ctx.resources.getDimensionPixelSize(id)
    fun pxf(ctx: Context, @DimenRes id: Int): Float = ctx.resources.getDimension(id)

    // ── 상태 → 표시(색/문구) ──

    /** 결함 심각도 → (accent 색, soft 배경). 등급 텍스트는 [severityLabel]. */
    fun severity(s: Severity): Pair<Int, Int> = when (s) {
        Severity.CRITICAL -> R.color.nx_sev_critical to R.color.nx_sev_critical_soft
        Severity.HIGH -> R.color.nx_sev_high to R.color.nx_sev_high_soft
        Severity.MEDIUM -> R.color.nx_sev_medium to R.color.nx_sev_medium_soft
        Severity.LOW -> R.color.nx_sev_low to R.color.nx_sev_low_soft
        Severity.INFO -> R.color.nx_sev_info to R.color.nx_sev_info_soft
    }

    /** 결함 심각도 → 등급 문구 자원. */
    fun severityLabel(s: Severity): Int = when (s) {
        Severity.CRITICAL -> R.string.sev_critical
        Severity.HIGH -> R.string.sev_high
        Severity.MEDIUM -> R.string.sev_medium
        Severity.LOW -> R.string.sev_low
        Severity.INFO -> R.string.sev_info
    }

    /** 주문 단계([OrderPhase]) → (문구, accent 색, soft 배경). */
    fun orderPhase(p: OrderPhase): Triple<Int, Int, Int> = when (p) {
        OrderPhase.PAID -> Triple(R.string.ord_status_paid, R.color.nx_blue, R.color.nx_blue_soft)
        OrderPhase.AWAITING_CODE -> Triple(R.string.ord_status_uploading, R.color.nx_warn, R.color.nx_sev_medium_soft)
        OrderPhase.RECEIVED -> Triple(R.string.core_ord_received, R.color.nx_blue, R.color.nx_blue_soft)
        OrderPhase.CHECKING -> Triple(R.string.ord_status_checking, R.color.nx_blue, R.color.nx_blue_soft)
        OrderPhase.RUNNING -> Triple(R.string.ord_status_running, R.color.nx_blue, R.color.nx_blue_soft)
        OrderPhase.DELIVERED -> Triple(R.string.ord_status_delivered, R.color.nx_good, R.color.nx_good_soft)
        OrderPhase.FAILED -> Triple(R.string.ord_status_failed, R.color.nx_bad, R.color.nx_sev_critical_soft)
    }

    /** 주문의 카드 배지 — 표시 상태([DisplayStatus])로 정한다. */
    fun orderBadge(o: Order): Triple<Int, Int, Int> = displayBadge(o.display)

    /** 표시 상태([DisplayStatus]) → (문구, accent 색, soft 배경). 일부는 [orderPhase]에 위임한다. */
    fun displayBadge(d: DisplayStatus): Triple<Int, Int, Int> = when (d) {
        DisplayStatus.PAID -> orderPhase(OrderPhase.PAID)
        DisplayStatus.AWAITING_CODE -> orderPhase(OrderPhase.AWAITING_CODE)
        DisplayStatus.RECEIVED -> Triple(R.string.core_ord_received, R.color.nx_blue, R.color.nx_blue_soft)
        DisplayStatus.QUEUED -> Triple(R.string.core_ord_queued, R.color.nx_blue, R.color.nx_blue_soft)
        DisplayStatus.RUNNING -> Triple(R.string.ord_status_running, R.color.nx_blue, R.color.nx_blue_soft)
        DisplayStatus.REVIEW -> Triple(R.string.core_ord_review, R.color.nx_blue, R.color.nx_blue_soft)
        DisplayStatus.DELIVERED -> orderPhase(OrderPhase.DELIVERED)
        DisplayStatus.FAILED -> Triple(R.string.core_ord_failed, R.color.nx_bad, R.color.nx_sev_critical_soft)
        DisplayStatus.REFUNDED -> orderPhase(OrderPhase.FAILED) // 환불은 실패 단계 배지로 표시
    }

    /** 주문 상태([OrderStatus]) → 배지. 실패와 사용자 취소는 같은 실패 배지로 접고, 나머지는 단계 배지. */
    fun orderBadge(s: OrderStatus): Triple<Int, Int, Int> = when (s) {
        OrderStatus.FAILED, OrderStatus.USER_CANCELED -> Triple(R.string.core_ord_failed, R.color.nx_bad, R.color.nx_sev_critical_soft)
        else -> orderPhase(s.phase)
    }

    /** 기여 등급/상태 → (문구, accent 색, soft 배경). 제출됨은 접수, 검토 중이거나 등급이 없으면 평가 중. */
    fun tierStamp(tier: ContributionTier?, badge: ContributionBadge): Triple<Int, Int, Int> = when {
        badge == ContributionBadge.SUBMITTED -> Triple(R.string.con_status_pending, R.color.nx_blue, R.color.nx_blue_soft)
        badge == ContributionBadge.IN_REVIEW || tier == null -> Triple(R.string.con_status_evaluating, R.color.nx_blue, R.color.nx_blue_soft)
        tier == ContributionTier.MAJOR -> Triple(R.string.con_tier_major, R.color.nx_good, R.color.nx_good_soft)
        tier == ContributionTier.MEDIUM -> Triple(R.string.con_tier_medium, R.color.nx_gold, R.color.nx_gold_soft)
        tier == ContributionTier.MINOR -> Triple(R.string.con_tier_minor, R.color.nx_subtext, R.color.nx_sev_low_soft)
        else -> Triple(R.string.con_tier_null, R.color.nx_dim, R.color.nx_sev_low_soft) // NONE
    }

    /** 기여 카드 stamp → (출처 fmt 문구, accent 색, soft 배경). 감사 결과 기여는 상태 배지를, 그 외는 [tierStamp]를 쓴다. */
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

    // ── 점수 띠 — 점수 범위 → (등급 문구, 색). ──
    fun band(score: Int): Pair<Int, Int> = when {
        score >= 900 -> R.string.band_excellent to R.color.nx_good
        score >= 750 -> R.string.band_good to R.color.nx_blue
        score >= 600 -> R.string.band_acceptable to R.color.nx_gold
        score >= 400 -> R.string.band_concerning to R.color.nx_sev_high
        else -> R.string.band_critical to R.color.nx_sev_critical
    }
}
