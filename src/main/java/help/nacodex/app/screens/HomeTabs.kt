/*
 * Supplies what home tabs share: a padded column wrapped in a vertical scroller for tab content,
 * and a helper that starts a fresh audit by calling AuditFlow.reset and then opening the prep
 * screen.
 */
package help.nacodex.app.screens

import android.content.Context
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import help.nacodex.app.R
import help.nacodex.app.flow.AuditFlow
import help.nacodex.app.ui.Nx
import help.nacodex.app.ui.Tok

// ── shared ───────────────────────────────────────────────────────────────

/** A padded column inside a ScrollView for a tab to render into. */
fun tabColumn(ctx: Context): Pair<ScrollView, LinearLayout> {
    val col = Nx.col(ctx).apply {
        val gutter = Tok.px(ctx, R.dimen.nx_gutter)
        setPadding(
            gutter, Tok.px(ctx, R.dimen.nx_space_4),
            gutter, Tok.px(ctx, R.dimen.nx_section_gap),
        )
    }
    val scroll = ScrollView(ctx).apply {
        // Stretches the column to at least the visible height when it is shorter than the screen.
        isFillViewport = true
        addView(col, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
    }
    return scroll to col
}

fun startNewAudit(host: HomeActivity) {
    // Reset runs before the prep activity starts, so prep opens on whatever state the reset
    // leaves.
    AuditFlow.reset(host)
    host.startActivity(Nav.prep(host))
}
