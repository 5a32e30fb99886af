/*
 * Rows builds clickable list-row views for orders, admin orders, contributions, admin
 * contributions and notifications, plus key–value rows, stacks and plain cards. The order and
 * contribution builders start from base, which sets the minimum height, a pressed-state fill with
 * border and corner, padding, and a click listener that forwards to the caller's lambda. Each
 * fills a vertical column with a badge or id, a title and a meta line joined by " · ", gives that
 * column the row's weight, appends a chevron and sets a contentDescription. The notification row
 * builds a similar borderless base itself. orderAmount, orderTitle, depthLabel and runLine turn
 * Order fields into text, returning an empty string or a fallback when data is missing.
 */
package help.nacodex.app.screens

import android.content.Context
import android.content.res.ColorStateList
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import help.nacodex.app.R
import help.nacodex.app.catalog.AuditCatalog
import help.nacodex.app.data.AdminContribution
import help.nacodex.app.data.Contribution
import help.nacodex.app.data.NotificationItem
import help.nacodex.app.data.Order
import help.nacodex.app.data.RunState
import help.nacodex.app.ui.CardKind
import help.nacodex.app.ui.Fmt
import help.nacodex.app.ui.Nx
import help.nacodex.app.ui.NxActivity
import help.nacodex.app.ui.NxFrameDrawable
import help.nacodex.app.ui.NxStates
import help.nacodex.app.ui.TextLevel
import help.nacodex.app.ui.Tok
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * List rows: order, contribution, notification and key–value.
 * All colours and sizes come from tokens.
 */
object Rows {

    // Row base — card fill (card2 when pressed) + border + corner; clickable.
    private fun base(ctx: Context, onClick: () -> Unit): LinearLayout {
        // Tok.states switches the fill from nx_card to nx_card2 while pressed; the border colour
        // stays the same in every state.
        return Nx.row(ctx).apply {
            minimumHeight = Tok.px(ctx, R.dimen.nx_row_height)
            background = NxFrameDrawable(
                Tok.states(Tok.c(ctx, R.color.nx_card), Tok.c(ctx, R.color.nx_card2)),
                stroke = ColorStateList.valueOf(Tok.c(ctx, R.color.nx_border)),
                strokePx = Tok.pxf(ctx, R.dimen.nx_stroke),
                cornerPx = Tok.pxf(ctx, R.dimen.nx_corner_card)
            )
            val pad = Tok.px(ctx, R.dimen.nx_space_3)
            // Padding is uneven: nx_space_4 on the left, only nx_space_2 on the right where the
            // chevron sits, and nx_space_3 top and bottom.
            setPadding(Tok.px(ctx, R.dimen.nx_space_4), pad, Tok.px(ctx, R.dimen.nx_space_2), pad)
            // Clickable plus focusable lets the row take touch and focus; the listener ignores its
            // View argument and just calls onClick.
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
        }
    }

    /** The chevron at the row's right end. */
    private fun chevron(ctx: Context): View =
        Nx.icon(ctx, R.drawable.ic_nx_chevron_right, R.color.nx_dim)

    /** Order amount — paid amount + currency; else the USD cost; else empty. */
    fun orderAmount(o: Order): String = when {
        // Both paid fields must be non-null; a paid amount without a currency falls through to the
        // USD cost branch.
        o.paidAmount != null && o.paidCurrency != null -> {
            val currency = o.paidCurrency
            // Decimals depend on the currency key: SOL gets 4, SKR 0, any other key 2, so a SOL
            // payment calls Fmt.amount(amount, 4) and appends " SOL".
            val decimals = when (currency.key) { "SOL" -> 4; "SKR" -> 0; else -> 2 }
            Fmt.amount(o.paidAmount, decimals) + " " + currency.key
        }
        // A zero or negative costUsd gives an empty string, which the order row's meta filter then
        // drops.
        o.costUsd > java.math.BigDecimal.ZERO ->
            Fmt.usd(o.costUsd)
        else -> ""
    }

    fun orderTitle(ctx: Context, o: Order): String =
        // Without a type, a title from the area list; if that is blank too, the order number.
        when {
            o.type.isNotBlank() -> o.type
            // The id "full" expands into every codeAreaIds entry of the catalog, so ["x", "full"]
            // becomes "x" followed by all catalog ids; if Fmt.areas still returns blank, the order
            // id is the title.
            o.areas.isNotEmpty() -> { val c = AuditCatalog.load(ctx)
                Fmt.areas(c, o.areas.flatMap { if (it == "full") c.codeAreaIds else listOf(it) })
                    .ifBlank { o.id } }
            else -> o.id
        }

    /** Depth label — depthId (depth when blank) is mapped:
     *  'high'/'deep' = deep, 'medium'/'standard' = standard; others as they are. */
    fun depthLabel(ctx: Context, o: Order): String {
        // depthId wins; depth is used only when depthId is blank.
        val id = o.depthId.ifBlank { o.depth }
        return when {
            // Branch order matters: the contains checks ignore case, so "DeepScan" maps to deep,
            // and a value holding both "deep" and "standard" gets the deep label because that
            // branch is checked first.
            id == "high" || id == "deep" || id.contains("deep", ignoreCase = true) ->
                ctx.getString(R.string.cat_depth_deep)
            id == "medium" || id == "standard" || id.contains("standard", ignoreCase = true) ->
                ctx.getString(R.string.cat_depth_standard)
            else -> id
        }
    }

    /** Order row — badge + title + [depth · date · amount] + chevron on the right. */
    fun order(ctx: Context, o: Order, onClick: () -> Unit): View {
        val row = base(ctx, onClick)
        // Tok.orderBadge gives a string resource for the badge text and the two colours passed on
        // to Nx.badge.
        val (badge, on, back) = Tok.orderBadge(o)
        val badgeLabel = ctx.getString(R.string.origin_audit_fmt, ctx.getString(badge))
        // Blank parts and "-" are dropped before joining, so a missing date or amount leaves no
        // stray separator; ["deep", "-", ""] becomes just "deep".
        val meta = listOf(depthLabel(ctx, o),
                Fmt.date(o.submittedAtMs), orderAmount(o)).filter { it.isNotBlank() && it != "-" }
                .joinToString(" · ")
        val col = Nx.col(ctx).apply {
            addView(Nx.badge(ctx, badgeLabel, on, back), Nx.wrap())
            val title = Nx.text(ctx, TextLevel.BODY_STRONG, orderTitle(ctx, o)).apply {
                maxLines = 2
            }
            addView(title, Nx.matchWrap(R.dimen.nx_space_1, ctx))
            addView(Nx.text(ctx, TextLevel.META, meta, R.color.nx_dim, true))
        }
        row.addView(col, Nx.weight())
        row.addView(chevron(ctx))                   // at the row's end
        // The contentDescription repeats badge, title and meta so a screen reader announces the
        // row as one item.
        row.contentDescription = "$badgeLabel, ${orderTitle(ctx, o)}, $meta"
        return row
    }

    fun adminOrder(ctx: Context, o: Order, onClick: () -> Unit): View {
        val row = base(ctx, onClick)
        val (badge, on, back) = Tok.orderBadge(o)
        val col = Nx.col(ctx)
        col.addView(Nx.row(ctx).apply {
            addView(Nx.badge(ctx, ctx.getString(badge), on, back), Nx.wrap())
            // The stalled chip is added only for stalled orders, with a start margin to set it
            // apart from the badge.
            if (o.stalled) addView(stalledChip(ctx), Nx.wrap().apply {
                marginStart = Tok.px(ctx, R.dimen.nx_space_2)
            })
            // The order id takes the remaining width of the header line through Nx.weight.
            addView(Nx.text(ctx, TextLevel.META, o.id, R.color.nx_dim, true).apply {
                setPadding(Tok.px(ctx, R.dimen.nx_space_2), 0, 0, 0)
            }, Nx.weight())
        })
        col.addView(Nx.text(ctx, TextLevel.BODY_STRONG, orderTitle(ctx, o)).apply {
            maxLines = 2
        }, Nx.matchWrap(R.dimen.nx_space_1, ctx))
        val noWallet = o.wallet.isBlank()
        // A blank wallet contributes "" and is filtered out; otherwise it is shortened by
        // NxActivity.shortAddress. Admin rows show date and time, not only the date.
        val meta = listOf(depthLabel(ctx, o),
                Fmt.sizeKb(o.sizeKb), if (noWallet) "" else NxActivity.shortAddress(o.wallet), Fmt.dateTime(o.submittedAtMs))
                .filter { it.isNotBlank() && it != "-" }.joinToString(" · ")
        col.addView(Nx.text(ctx, TextLevel.META, meta, R.color.nx_dim, true))
        // Source label, when known.
        o.source?.let { col.addView(Nx.text(ctx, TextLevel.META, it.label, R.color.nx_subtext, true)) }
        // Customer note — if any, one line + ellipsize.
        if (o.customerNote.isNotBlank()) col.addView(
            Nx.text(ctx, TextLevel.SECONDARY, o.customerNote, R.color.nx_subtext).apply {
                // The customer note is kept to one line and cut at the end with an ellipsis.
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            })
        row.addView(col, Nx.weight())
        row.addView(chevron(ctx))
        // The admin description uses the plain badge text without the origin format; orEmpty turns
        // a null source into "".
        row.contentDescription = "${ctx.getString(badge)}, ${o.id}, $meta" +
                o.source?.let { ", ${it.label}" }.orEmpty()
        return row
    }

    /** Contribution (admin): number · title · wallet/size/date · evaluation status +
     *  chevron on the right. */
    fun adminContribution(ctx: Context, ac: AdminContribution, onClick: () -> Unit): View {
        val row = base(ctx, onClick)
        val c = ac.contribution
        val col = Nx.col(ctx)
        col.addView(Nx.text(ctx, TextLevel.META, c.id, R.color.nx_dim, true))
        // A blank title falls back to the contribution id.
        col.addView(Nx.text(ctx, TextLevel.BODY_STRONG,
                c.title.ifBlank { c.id }).apply { maxLines = 2 }, Nx.matchWrap(R.dimen.nx_space_1, ctx))
        val meta = listOf(if (ac.wallet.isBlank()) "" else NxActivity.shortAddress(ac.wallet),
                Fmt.size(ac.bodyBytes), Fmt.dateTime(c.submittedAtMs))
                .filter { it.isNotBlank() && it != "-" }.joinToString(" · ")
        col.addView(Nx.text(ctx, TextLevel.META, meta, R.color.nx_dim, true))
        // The evaluation run's status shows in the row.
        val er = ac.evalRun
        // A STARTED run that is stalled skips the running branch and lands in the failed one,
        // while a FINISHED run shows as done even if stalled, since FINISHED is checked first; any
        // other state that is not stalled gives "", so no line is added.
        val evalLine = when {
            er.state == RunState.STARTED && !er.stalled -> ctx.getString(R.string.core_admin_eval_running_btn)
            er.state == RunState.FINISHED ->
                ctx.getString(R.string.core_admin_eval_done, Fmt.dateTime(er.finishedAtMs))
            er.state == RunState.FAILED || er.stalled ->
                ctx.getString(R.string.core_admin_eval_failed, er.exit?.toString() ?: "?")
            else -> ""
        }
        // Failed or stalled runs are drawn in nx_bad, the finished and running lines in
        // nx_subtext.
        if (evalLine.isNotBlank()) col.addView(Nx.text(ctx, TextLevel.META, evalLine,
                if (er.state == RunState.FAILED || er.stalled) R.color.nx_bad else R.color.nx_subtext))
        row.addView(col, Nx.weight())
        row.addView(chevron(ctx))
        row.contentDescription = "${c.title}, ${c.id}, $meta" +
                if (evalLine.isNotBlank()) ", $evalLine" else ""
        return row
    }

    /** STALLED badge. */
    fun stalledChip(ctx: Context): View = Nx.badge(ctx,
            ctx.getString(R.string.core_admin_stalled), R.color.nx_bad, R.color.nx_sev_critical_soft)

    /**
     * A new SimpleDateFormat is made per call, using the default locale and the default time zone.
     */
    fun hhmm(ms: Long): String =
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))

    /** One-line run status text for the admin order list; empty without a run. */
    fun runLine(ctx: Context, o: Order): String {
        // An order with no run returns an empty string.
        val r = o.run ?: return ""
        return when {
            // A started run shows its start time when startedAtMs is known, else the generic
            // running text.
            r.state == RunState.STARTED -> r.startedAtMs?.let {
                ctx.getString(R.string.core_admin_run_started, hhmm(it)) }
                ?: ctx.getString(R.string.ord_status_running)
            // readyToDeliver is checked before the end states, so a finished run that is ready
            // shows the ready text rather than the failed one.
            r.readyToDeliver -> ctx.getString(R.string.core_admin_run_ready)
            // FINISHED and FAILED runs that are not ready share the failed text, with the exit
            // code or "?".
            r.state == RunState.FINISHED || r.state == RunState.FAILED ->
                ctx.getString(R.string.core_admin_run_failed, r.exit?.toString() ?: "?")
            else -> ctx.getString(R.string.core_admin_run_none)
        }
    }

    /** Contribution row — status STAMP + title + [date · earnings] + chevron on the right.
     *  Earnings: \$Nacodex when present, else credits. */
    fun contribution(ctx: Context, c: Contribution, onClick: () -> Unit): View {
        val row = base(ctx, onClick)
        // contributionStamp already returns the stamp text, so it is used without getString.
        val (stamp, on, back) = Tok.contributionStamp(ctx, c)
        val col = Nx.col(ctx)
        col.addView(Nx.badge(ctx, stamp, on, back), Nx.wrap())
        col.addView(Nx.text(ctx, TextLevel.BODY_STRONG,
                c.title.ifBlank { c.id }).apply { maxLines = 2 }, Nx.matchWrap(R.dimen.nx_space_1, ctx))
        val earnedNx = c.earnedNx
        // A non-null earnedNx takes precedence even when zero or negative, giving "" and hiding
        // credits; credits show only when earnedNx is null, so earnedNx = 0 with earnedCr = 5
        // gives "".
        val earned = if (earnedNx != null) {
            if (earnedNx.signum() > 0) Fmt.nacodex(earnedNx) + " \$Nacodex" else ""
        } else if (c.earnedCr > BigDecimal.ZERO) {
            Fmt.credits(c.earnedCr) + " cr"
        } else ""
        val meta = listOf(Fmt.date(c.submittedAtMs), earned)
                .filter { it.isNotBlank() && it != "-" }.joinToString(" · ")
        col.addView(Nx.text(ctx, TextLevel.META, meta, R.color.nx_dim, true))
        row.addView(col, Nx.weight())
        row.addView(chevron(ctx))
        row.contentDescription = "$stamp, ${c.title}, $meta"
        return row
    }

    /** Notification row — round icon (by kind) · title + body · time +
     *  unread dot. Once read, the background is nx_bg. */
    fun notification(ctx: Context, n: NotificationItem, onClick: () -> Unit): View {
        // Top gravity keeps the icon and dot aligned with the first text line; this base has no
        // border and uses the nested corner radius.
        val row = Nx.row(ctx, Gravity.TOP).apply {
            minimumHeight = Tok.px(ctx, R.dimen.nx_row_height)
            // Read notifications rest on nx_bg, unread ones on nx_card; both turn nx_card2 while
            // pressed.
            val fill = Tok.states(Tok.c(ctx, if (n.read) R.color.nx_bg else R.color.nx_card),
                    Tok.c(ctx, R.color.nx_card2))
            background = NxFrameDrawable(fill, cornerPx = Tok.pxf(ctx, R.dimen.nx_corner_nested))
            val pad = Tok.px(ctx, R.dimen.nx_space_3)
            setPadding(pad, pad, pad, pad)
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
        }
        // Kinds are tested in order (audit, contribution, admin) and the first true one wins;
        // anything else gets the bell on nx_card2.
        val (icon, tint) = when {
            n.kind.isAudit -> R.drawable.nx_arc_detect to R.color.nx_blue_container
            n.kind.isContribution -> R.drawable.nx_arc_write to R.color.nx_gold_container
            n.kind.isAdmin -> R.drawable.ic_nx_orders to R.color.nx_blue_container
            else -> R.drawable.ic_nx_bell to R.color.nx_card2
        }
        val circle = FrameLayout(ctx).apply {
            background = NxFrameDrawable(ColorStateList.valueOf(Tok.c(ctx, tint)), capsule = true)
            val image = ImageView(ctx).apply {
                setImageResource(icon)
                // The icon is hidden from accessibility, since the row's contentDescription
                // carries the text.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            addView(image, FrameLayout.LayoutParams(Tok.dp(ctx, 28), Tok.dp(ctx, 20), Gravity.CENTER))
        }
        // The circle is a square nx_avatar box; the capsule drawable makes it round, and the 28×20
        // dp icon sits centred inside.
        row.addView(circle, LinearLayout.LayoutParams(Tok.px(ctx, R.dimen.nx_avatar),
                Tok.px(ctx, R.dimen.nx_avatar)))
        val col = Nx.col(ctx).apply {
            setPadding(Tok.px(ctx, R.dimen.nx_space_3), 0, Tok.px(ctx, R.dimen.nx_space_2), 0)
            // Unread titles use the stronger text level.
            addView(Nx.text(ctx, if (n.read) TextLevel.BODY else TextLevel.BODY_STRONG, n.title))
            addView(Nx.text(ctx, TextLevel.SECONDARY, n.body, R.color.nx_subtext).apply {
                maxLines = 2
            })
            addView(Nx.text(ctx, TextLevel.META, Fmt.time(n.atMs), R.color.nx_dim, true))
        }
        row.addView(col, Nx.weight())
        if (!n.read) {
            // The cast needs NxStates.dot to return a view whose layoutParams are already
            // LinearLayout.LayoutParams; the 6 dp top margin lines the dot up with the title.
            val dot = NxStates.dot(ctx, R.color.nx_badge, 8)
            (dot.layoutParams as LinearLayout.LayoutParams).topMargin = Tok.dp(ctx, 6)
            row.addView(dot)
        }
        // The description reads title and body only; the time is left out.
        row.contentDescription = "${n.title}. ${n.body}"
        return row
    }

    /** Plain key–value row. [mono] for crypto values. */
    fun keyValue(ctx: Context, key: CharSequence, value: CharSequence, mono: Boolean = false,
                 copyable: Boolean = false, emphasis: Boolean = false): View {
        // The key takes 0.4 and the value 0.6 of the width; the value is right-aligned, selectable
        // when copyable and bold when emphasis is set.
        return Nx.row(ctx, Gravity.TOP).apply {
            minimumHeight = Tok.dp(ctx, 28)
            addView(Nx.text(ctx, TextLevel.SECONDARY, key, R.color.nx_subtext),
                    Nx.weight(0.4f))
            addView(Nx.text(ctx, TextLevel.SECONDARY, value, mono = mono, bold = emphasis).apply {
                gravity = Gravity.END
                setTextIsSelectable(copyable)
            }, Nx.weight(0.6f))
        }
    }

    fun stack(ctx: Context, rows: List<View>): LinearLayout = Nx.col(ctx).apply {
        // The first row gets 0 as its Nx.matchWrap spacing and each later row nx_space_2, so the
        // gap only falls between rows.
        rows.forEachIndexed { i, r ->
            addView(r, Nx.matchWrap(if (i == 0) 0 else R.dimen.nx_space_2, ctx))
        }
    }

    // Section card — plain card.
    fun card(ctx: Context): LinearLayout = Nx.card(ctx, CardKind.PLAIN)
}
