/*
 * Builds the views of the history page: a card row for each entry, a padded column to hold the
 * entries, and an empty spacer view. A row shows a head, a title and its detail lines. It becomes
 * tappable, focusable and gets a trailing chevron only when a click handler is passed.
 */
package help.nacodex.app.screens

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.widget.LinearLayout

import help.nacodex.app.R
import help.nacodex.app.ui.Nx
import help.nacodex.app.ui.NxFrameDrawable
import help.nacodex.app.ui.TextLevel
import help.nacodex.app.ui.Tok

/** The history page's row and its container. */
object AdminHistoryViews {

    /** A whole tappable card. [onClick] null leaves it unclickable and without a chevron. */
    fun row(
        ctx: Context,
        onClick: (() -> Unit)?,
        head: String,
        headColor: Int,
        title: String,
        lines: List<String>,
    ): LinearLayout {
        val r = Nx.row(ctx).apply {
            minimumHeight = Tok.px(ctx, R.dimen.nx_row_height)
            background = NxFrameDrawable(
                Tok.states(
                    Tok.c(ctx, R.color.nx_card),
                    Tok.c(ctx, R.color.nx_card2),
                ),
                ColorStateList.valueOf(Tok.c(ctx, R.color.nx_border)),
                Tok.pxf(ctx, R.dimen.nx_stroke),
                Tok.pxf(ctx, R.dimen.nx_corner_card),
            )
            val pad = Tok.px(ctx, R.dimen.nx_space_3)
            setPadding(Tok.px(ctx, R.dimen.nx_space_4), pad,
                Tok.px(ctx, R.dimen.nx_space_2), pad)
        }
        r.addView(Nx.col(ctx).apply {
            addView(Nx.text(ctx, TextLevel.META, head, headColor))
            // The title is capped at two lines so that a long title cannot make the card grow
            // without limit.
            addView(Nx.text(ctx, TextLevel.BODY_STRONG, title).apply { maxLines = 2 },
                Nx.matchWrap(R.dimen.nx_space_1, ctx))
            // Blank lines are skipped here and in the accessibility label, so an empty string adds
            // neither a view nor an extra comma.
            for (line in lines) if (line.isNotBlank()) {
                addView(Nx.text(ctx, TextLevel.META, line, R.color.nx_dim, true))
            }
        }, Nx.weight())
        if (onClick != null) {
            r.isClickable = true
            r.isFocusable = true
            r.setOnClickListener { onClick() }
            // The chevron is added after the weighted column, so it sits at the row's end.
            r.addView(Nx.icon(ctx, R.drawable.ic_nx_chevron_right, R.color.nx_dim))
        }
        // Accessibility label: head, title, then each non-blank line.
        r.contentDescription = (listOf(head, title) + lines).filter { it.isNotBlank() }.joinToString(", ")
        // For head "Edited", title "Report" and lines ["", "v2"], the label reads "Edited, Report,
        // v2".
        return r
    }

    /**
     * The column is returned empty and has no bottom padding.
     */
    fun detail(ctx: Context): LinearLayout = Nx.col(ctx).apply {
        setPadding(Tok.px(ctx, R.dimen.nx_space_4), Tok.px(ctx, R.dimen.nx_space_2),
            Tok.px(ctx, R.dimen.nx_space_2), 0)
    }

    fun spacer(ctx: Context): View = View(ctx)
}
