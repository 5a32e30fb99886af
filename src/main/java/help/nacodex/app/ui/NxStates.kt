/*
 * Builds the app's shared status views: loading skeletons, empty, error and not-available notices,
 * an offline strip, banners, upload progress and status dots. Each function makes a fresh view
 * tree from the given Context and keeps no state between calls. Sizes and colours are resolved
 * through Tok, and building blocks come from Nx. Callers place the returned view themselves, and
 * any button callbacks go straight into the built buttons.
 */
package help.nacodex.app.ui

import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import help.nacodex.app.R

/**
 * Every shared surface state. Centralized so screens never improvise.
 * Each returns a ready View so a screen slots it in directly.
 */
object NxStates {

    /** Skeleton: [rows] rounded placeholder cards. */
    fun skeleton(ctx: Context, rows: Int = 3): View = Nx.col(ctx).apply {
        // The whole column is exposed to accessibility with the loading text, so the placeholder
        // bars are announced once as a single loading item. With rows = 0 the column is empty but
        // still carries that description.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        contentDescription = ctx.getString(R.string.state_loading)
        // Each bar is full width and one row height tall. Only bars after the first get a top
        // margin, so rows = 3 gives two gaps and no space above the first bar.
        repeat(rows) { i ->
            addView(
                View(ctx).apply {
                    background = Nx.cardDrawable(ctx, CardKind.NESTED)
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Tok.px(ctx, R.dimen.nx_row_height)
                ).apply { if (i > 0) topMargin = Tok.px(ctx, R.dimen.nx_space_2) }
            )
        }
    }

    /** Empty state: line art + title + body + optional button (+ optional motto footnote). */
    fun empty(
        ctx: Context,
        arc: Int,
        title: CharSequence,
        body: CharSequence,
        buttonText: CharSequence? = null,
        motto: Boolean = false,
        buttonKind: ButtonKind = ButtonKind.PRIMARY,
        onButton: (() -> Unit)? = null
    ): View = Nx.col(ctx).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        // Only top and bottom section gaps are set; horizontal spacing is left to the parent.
        setPadding(0, Tok.px(ctx, R.dimen.nx_section_gap), 0, Tok.px(ctx, R.dimen.nx_section_gap))
        addView(
            ImageView(ctx).apply {
                // arc is a drawable resource id, shown in a fixed 96 by 64 dp box. It is hidden
                // from accessibility because the title and body carry the meaning.
                setImageResource(arc)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            LinearLayout.LayoutParams(Tok.dp(ctx, 96), Tok.dp(ctx, 64))
        )
        addView(
            Nx.text(ctx, TextLevel.HEADING, title).apply {
                gravity = Gravity.CENTER
            },
            Nx.matchWrap(R.dimen.nx_space_4, ctx)
        )
        addView(
            Nx.text(ctx, TextLevel.SECONDARY, body, R.color.nx_subtext).apply {
                gravity = Gravity.CENTER
            },
            Nx.matchWrap(R.dimen.nx_space_2, ctx)
        )
        // The button appears only when both the label and the callback are given; either one alone
        // adds nothing.
        if (buttonText != null && onButton != null) {
            addView(
                Nx.button(ctx, buttonKind, buttonText, onButton),
                Nx.matchWrap(R.dimen.nx_space_4, ctx)
            )
        }
        if (motto) {
            addView(
                Nx.text(ctx, TextLevel.META, ctx.getString(R.string.brand_motto), R.color.nx_dim).apply {
                    gravity = Gravity.CENTER
                },
                Nx.matchWrap(R.dimen.nx_space_4, ctx)
            )
        }
    }

    /** Error state: BLOCKED card with the message + an optional retry button. */
    fun error(ctx: Context, message: CharSequence, onRetry: (() -> Unit)?): View =
        Nx.card(ctx, CardKind.BLOCKED).apply {
            addView(Nx.text(ctx, TextLevel.BODY, message))
            // With a null onRetry the BLOCKED card holds only the message.
            if (onRetry != null) {
                addView(
                    Nx.button(ctx, ButtonKind.SECONDARY, ctx.getString(R.string.action_retry), onRetry),
                    Nx.matchWrap(R.dimen.nx_space_3, ctx)
                )
            }
        }

    /** A part is not available: neutral placeholder card, optionally with one line of detail. */
    fun notAvailable(ctx: Context, detail: CharSequence? = null): View =
        Nx.card(ctx, CardKind.NESTED).apply {
            addView(Nx.text(ctx, TextLevel.BODY_STRONG, ctx.getString(R.string.core_err_not_available)))
            // A null, empty or whitespace-only detail leaves just the fixed not-available line.
            if (!detail.isNullOrBlank()) {
                addView(
                    Nx.text(ctx, TextLevel.SECONDARY, detail, R.color.nx_subtext),
                    Nx.matchWrap(R.dimen.nx_space_1, ctx)
                )
            }
        }

    /** Offline strip (the caller decides when it shows). */
    fun offlineStrip(ctx: Context): View = Nx.text(
        ctx, TextLevel.SECONDARY, ctx.getString(R.string.state_offline), R.color.nx_subtext
    ).apply {
        setBackgroundColor(Tok.c(ctx, R.color.nx_card2))
        // Vertical padding uses space_3 while the sides use the gutter, so the strip text lines up
        // with gutter-padded content.
        val p = Tok.px(ctx, R.dimen.nx_space_3)
        setPadding(Tok.px(ctx, R.dimen.nx_gutter), p, Tok.px(ctx, R.dimen.nx_gutter), p)
    }

    /** Inline banner, styled by [kind]. */
    fun banner(ctx: Context, kind: CardKind, message: CharSequence): LinearLayout =
        Nx.card(ctx, kind).apply {
            addView(Nx.text(ctx, TextLevel.SECONDARY, message))
        }

    /** Upload progress: a real byte progress bar + "sent / total bytes / percent". */
    fun uploadProgress(ctx: Context, sent: Long, total: Long): View = Nx.col(ctx).apply {
        val bar = Nx.hairline(ctx)
        if (total > 0) {
            bar.isIndeterminate = false
            bar.max = 1000
            // Progress is counted in thousandths, which gives finer steps than whole percent. sent
            // is clamped to total, so sent 300 of total 1200 gives 300000 / 1200 = 250 of 1000.
            // The multiply is done in Long. When total is 0 or less, the bar keeps whatever state
            // Nx.hairline gave it.
            bar.progress = ((sent.coerceAtMost(total) * 1000L) / total).toInt()
        }
        addView(bar)
        // Uses the same clamp in whole percent, so 300 of 1200 gives 25%. With a total of 0 or
        // less, pct is empty and the line shows only the sent size.
        val pct = if (total > 0) (sent.coerceAtMost(total) * 100L / total).toString() + "%" else ""
        val line = if (total > 0) {
            "${Fmt.size(sent)} / ${Fmt.size(total)}  ·  $pct"
        } else Fmt.size(sent)
        addFull(Nx.text(ctx, TextLevel.META, line, R.color.nx_dim, true), R.dimen.nx_space_1)
        // For accessibility, the column reads as the same text as the visible line.
        contentDescription = line
    }

    /** Status dot. */
    fun dot(ctx: Context, colorRes: Int, sizeDp: Int): View = View(ctx).apply {
        setBackgroundResource(R.drawable.nx_dot)
        backgroundTintList = ColorStateList.valueOf(Tok.c(ctx, colorRes))
        // The dot is square, sizeDp by sizeDp. It carries its own LinearLayout params, so it can
        // be added to a row without passing params.
        layoutParams = LinearLayout.LayoutParams(Tok.dp(ctx, sizeDp), Tok.dp(ctx, sizeDp))
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
}
