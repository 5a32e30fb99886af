/*
 * Builds a styled text-view button whose background and text colours are chosen in applyLook from
 * kind and the theme's gold flag. init sets the layout basics and calls applyLook with the default
 * inner corner. corner rebuilds the whole look with another radius, and icon adds a leading
 * drawable tinted from the current text colours.
 */
package help.nacodex.app.ui

import android.content.Context
import android.graphics.Color
import android.view.Gravity

import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat

import help.nacodex.app.R

// Base button: applies a stateful background and text colour by kind (ButtonKind) and theme.
// PRIMARY/GOLD are filled; SECONDARY/DANGER outlined; TEXT has no outline. The minimum height
// is the touch target for TEXT and the button height for the others.
class NxButton(ctx: Context, val kind: ButtonKind) : AppCompatTextView(ctx) {

    /** Takes the corner radius from a dimension resource and reapplies the look. */
    fun corner(@DimenRes res: Int): NxButton = apply { applyLook(Tok.pxf(context, res)) }

    private fun applyLook(radius: Float) {
        val c = context
        val strokePx = Tok.pxf(c, R.dimen.nx_stroke)
        // GOLD, or PRIMARY in the gold theme, gets the gold fill; otherwise the blue one.
        val solid = kind == ButtonKind.GOLD || (kind == ButtonKind.PRIMARY && Tok.isGold(c))
        // Only the PRIMARY and GOLD branch reads solid: GOLD is always solid, while PRIMARY in a
        // theme that is not gold gets the blue pair.
        when (kind) {
            ButtonKind.PRIMARY, ButtonKind.GOLD -> {
                background = NxFrameDrawable(
                    Tok.csl(c, if (solid) R.color.nx_button_gold_bg else R.color.nx_button_blue_bg),
                    cornerPx = radius)
                setTextColor(Tok.csl(c, if (solid) R.color.nx_button_gold_fg else R.color.nx_button_blue_fg))
            }
            ButtonKind.SECONDARY, ButtonKind.DANGER -> {
                // The outlined kinds share the card fill and differ only in stroke and text
                // colour, and DANGER uses nx_bad for both.
                background = NxFrameDrawable(
                    fill = Tok.states(Tok.c(c, R.color.nx_card), Tok.c(c, R.color.nx_card2),
                        disabled = Tok.c(c, R.color.nx_card2)),
                    stroke = Tok.states(Tok.c(c, if (kind == ButtonKind.DANGER) R.color.nx_bad else R.color.nx_border_strong),
                        disabled = Tok.c(c, R.color.nx_muted)),
                    strokePx = strokePx, cornerPx = radius)
                setTextColor(if (kind == ButtonKind.DANGER) Tok.states(Tok.c(c, R.color.nx_bad),
                        disabled = Tok.c(c, R.color.nx_dim)) else Tok.csl(c, R.color.nx_button_secondary_fg))
            }
            ButtonKind.TEXT -> {
                // No outline: a surface fill only while pressed.
                background = NxFrameDrawable(Tok.states(Color.TRANSPARENT, Tok.c(c, R.color.nx_card2)), cornerPx = radius)
                setTextColor(if (Tok.isGold(c)) Tok.states(Tok.accent(c),
                        disabled = Tok.c(c, R.color.nx_dim)) else Tok.csl(c, R.color.nx_button_text_fg))
            }
        }
    }

    init {
        gravity = Gravity.CENTER
        isClickable = true
        isFocusable = true
        Nx.style(this, TextLevel.BODY_STRONG)
        val padH = Tok.px(ctx, R.dimen.nx_space_4)
        setPadding(padH, Tok.px(ctx, R.dimen.nx_space_2), padH, Tok.px(ctx, R.dimen.nx_space_2))
        // At least the touch target for TEXT, the button height for the others.
        minHeight = Tok.px(ctx, if (kind == ButtonKind.TEXT) R.dimen.nx_touch_min else R.dimen.nx_button_height)
        // minHeight is the TextView limit and minimumHeight is the View limit, and setting both
        // applies the chosen height to each.
        minimumHeight = minHeight
        minWidth = Tok.px(ctx, R.dimen.nx_touch_min)
        // kind is a constructor property, so it is already set when init calls applyLook.
        applyLook(Tok.pxf(ctx, R.dimen.nx_corner_inner))
    }

    /** Adds the icon before the text and tints it with the text colour. */
    fun icon(@DrawableRes res: Int): NxButton = apply {
        // mutate keeps the tint applied below from reaching other holders of the same drawable
        // resource.
        val d = ContextCompat.getDrawable(context, res)?.mutate()
        val size = Tok.px(context, R.dimen.nx_icon_sm)
        // setCompoundDrawablesRelative uses the drawable's own bounds, so they are set to the
        // small icon size first.
        d?.setBounds(0, 0, size, size)
        setCompoundDrawablesRelative(d, null, null, null)
        compoundDrawablePadding = Tok.px(context, R.dimen.nx_space_2)
        // The tint copies textColors at this moment; a later corner call sets new text colours but
        // leaves this tint as it was.
        TextViewCompat.setCompoundDrawableTintList(this, textColors)
    }
}
