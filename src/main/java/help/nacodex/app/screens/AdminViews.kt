/*
 * Builds the admin-screen pieces from a Context alone: a bottom-sheet account chooser, the receipt
 * line for the account a run used, and the autopilot status card. It also has the cost-units
 * formatter, where scale 6 divides by a million: 50000000 units gives "50". Because toPlainString
 * is used, 1000000000 units gives "1000" rather than "1E+3". askAccount looks up each label's
 * string resource by its position in ACCOUNTS, so that list and the resource list must keep the
 * same length and order. Every call builds fresh views, and nothing is kept between calls.
 */
package help.nacodex.app.screens

import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import help.nacodex.app.R
import help.nacodex.app.data.AutopilotState
import help.nacodex.app.ui.ButtonKind
import help.nacodex.app.ui.CardKind
import help.nacodex.app.ui.Nx
import help.nacodex.app.ui.TextLevel
import help.nacodex.app.ui.Tok
import help.nacodex.app.ui.addFull
import java.math.BigDecimal
import java.math.BigInteger

/**
 * Context/View-only admin helpers and the shared "which account?" picker.
 */
object AdminViews {

    /**
     * Render a cost-units amount (scale 6) to a decimal string with
     * insignificant trailing zeros stripped ("50" not "50.000000").
     */
    fun nx(units: BigInteger): String =
        BigDecimal(units, 6).stripTrailingZeros().toPlainString()

    /**
     * The picker's fixed account set, in display order.
     */
    val ACCOUNTS = listOf("api", "max1", "max2")

    /**
     * Present a bottom-sheet chooser for the account and hand the pick to
     * [onPick] (NOT called on cancel). The first option is the primary one.
     */
    fun askAccount(ctx: Context, @StringRes title: Int, onPick: (String) -> Unit) {
        // The sheet is created first so that the option buttons' click lambdas can capture it and
        // dismiss it.
        val sheet = BottomSheetDialog(ctx)
        val root = Nx.col(ctx).apply {
            // Horizontal padding uses the gutter, while the section gap pads both the top and the
            // bottom.
            val gutter = Tok.px(ctx, R.dimen.nx_gutter)
            setPadding(gutter, Tok.px(ctx, R.dimen.nx_section_gap),
                gutter, Tok.px(ctx, R.dimen.nx_section_gap))
        }
        root.addView(Nx.text(ctx, TextLevel.HEADING, ctx.getString(title)))
        addFull(root, Nx.text(ctx, TextLevel.SECONDARY,
            ctx.getString(R.string.core_admin_account_max_note), R.color.nx_subtext), R.dimen.nx_space_2)
        ACCOUNTS.forEachIndexed { i, label ->
            val kind = if (i == 0) ButtonKind.PRIMARY else ButtonKind.SECONDARY
            // The resource is taken by index i from a list that runs parallel to ACCOUNTS. An
            // extra account without a matching resource throws IndexOutOfBoundsException here. For
            // example, i=2 shows core_admin_account_max2 and reports "max2".
            addFull(root, Nx.button(ctx, kind, ctx.getString(
                listOf(R.string.core_admin_account_api, R.string.core_admin_account_max1,
                    R.string.core_admin_account_max2)[i])) {
                // The sheet is dismissed before onPick runs, and onPick receives the raw ACCOUNTS
                // label, not the localized text. The first, primary button gets the larger space
                // above it.
                sheet.dismiss(); onPick(label) }, if (i == 0) R.dimen.nx_space_4 else R.dimen.nx_space_2)
        }
        // Cancel only dismisses the sheet, so callers get no callback for a cancel or a
        // swipe-away.
        addFull(root, Nx.button(ctx, ButtonKind.TEXT, ctx.getString(R.string.action_cancel)) { sheet.dismiss() },
            R.dimen.nx_space_1)
        sheet.setContentView(root)
        // Expanding the sheet at once shows every option instead of a peek height.
        sheet.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        sheet.show()
    }

    /**
     * One-line receipt: the account the last run used, worded differently
     * when the run was forced. Blank [used] → "".
     */
    fun accountLine(ctx: Context, used: String, forced: Boolean): String = when {
        // isBlank also matches whitespace, so " " yields "".
        used.isBlank() -> ""
        // When forced is true, that wording wins; the account name fills the string's format
        // argument.
        forced -> ctx.getString(R.string.core_admin_account_forced, used)
        else -> ctx.getString(R.string.core_admin_account_ran, used)
    }

    /**
     * Autopilot card: state, spotcheck note, and the reasons listed for it.
     * A `WARN` card when the state is a hold. Reasons render selectable.
     */
    fun autopilotCard(ctx: Context, ap: AutopilotState): View {
        // isHold sets both the card kind and the state colour, so a hold gives a WARN card with
        // the state in nx_bad.
        val card = Nx.card(ctx, if (ap.isHold) CardKind.WARN else CardKind.NESTED)
        card.addView(Nx.text(ctx, TextLevel.BODY_STRONG,
            ctx.getString(R.string.core_admin_ap_state, ap.state),
            if (ap.isHold) R.color.nx_bad else R.color.nx_text))
        // This check is separate from isHold; the note appears only when isSpotcheckHold is true.
        if (ap.isSpotcheckHold) {
            addFull(card, Nx.text(ctx, TextLevel.SECONDARY,
                ctx.getString(R.string.core_admin_ap_spotcheck), R.color.nx_subtext), R.dimen.nx_space_1)
        }
        if (ap.reasons.isNotEmpty()) {
            // The heading and all the reasons share one text view, one reason per line, so
            // ["a","b"] becomes "heading\n• a\n• b". With no reasons, the card holds only the
            // state line and any note.
            val reasons = Nx.text(ctx, TextLevel.SECONDARY,
                ctx.getString(R.string.core_admin_ap_reasons) + "\n" +
                    ap.reasons.joinToString("\n") { "• $it" }, R.color.nx_text)
            reasons.setTextIsSelectable(true)
            addFull(card, reasons, R.dimen.nx_space_2)
        }
        return card
    }
}
