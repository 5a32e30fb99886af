/*
 * Builds styled Android views and layout params for screens, resolving colours, dimens and accent
 * values through Tok on each call. Text views go through style, which sets size, weight, caps,
 * tracking and, for some levels, line height; text may then replace the face for mono or bold.
 * Backgrounds are NxFrameDrawable instances given a fill, an optional stroke and a corner, and
 * cardDrawable maps each CardKind to its colours. The only state kept between calls is the
 * typeface cache, so a repeated weight and mono pair reuses its stored Typeface.
 */
package help.nacodex.app.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.InputFilter
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat
import com.google.android.material.progressindicator.LinearProgressIndicator
import help.nacodex.app.R

/** View factory: every screen builds its parts from these, styled from the design tokens in [Tok]. */
object Nx {
    private const val MATCH = LinearLayout.LayoutParams.MATCH_PARENT
    private const val WRAP = LinearLayout.LayoutParams.WRAP_CONTENT
    /**
     * Keyed by weight and mono flag and never cleared, so each distinct pair is created once and
     * then reused.
     */
    private val faces = HashMap<Pair<Int, Boolean>, Typeface>()

    /** Sans or monospace face at the given weight (100..900). */
    fun typeface(weight: Int, mono: Boolean = false): Typeface = faces.getOrPut(weight to mono) {
        // Italic is always off; only the family and the weight vary.
        Typeface.create(if (mono) Typeface.MONOSPACE else Typeface.SANS_SERIF, weight, false)
    }

    /** Applies a text level: size, weight, caps, tracking and the body line heights. */
    fun style(tv: TextView, level: TextLevel) {
        val ctx = tv.context
        // The value from Tok.pxf is applied as raw pixels, so any sp or dp scaling must already be
        // in it; TextView adds none.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tok.pxf(ctx, level.dimen))
        tv.typeface = typeface(level.weight)
        tv.isAllCaps = level.caps
        tv.letterSpacing = level.tracking
        // Only body, strong body and secondary get a fixed line height; every other level keeps
        // the font's default spacing.
        when (level) {
            TextLevel.BODY, TextLevel.BODY_STRONG -> TextViewCompat.setLineHeight(tv, Tok.px(ctx, R.dimen.nx_line_body))
            TextLevel.SECONDARY -> TextViewCompat.setLineHeight(tv, Tok.px(ctx, R.dimen.nx_line_secondary))
            else -> Unit
        }
    }

    /**
     * Mono and bold only replace the face that style already set; with neither flag, style's face
     * stays.
     */
    fun text(
        ctx: Context, level: TextLevel, text: CharSequence, @ColorRes color: Int = R.color.nx_text,
        mono: Boolean = false, bold: Boolean = false,
    ): TextView = AppCompatTextView(ctx).apply {
        setText(text)
        style(this, level)
        setTextColor(Tok.csl(ctx, color))
        // Bold lifts the weight to at least 700 without lowering a heavier level: a level of
        // weight 500 becomes 700, one of 800 stays 800. Mono alone keeps the level's weight and
        // switches the family.
        if (mono || bold) typeface = typeface(if (bold) maxOf(level.weight, 700) else level.weight, mono)
    }

    /** Section label: micro caps, announced as a heading. */
    fun label(ctx: Context, text: CharSequence): TextView =
        text(ctx, TextLevel.MICRO, text, R.color.nx_subtext).apply { ViewCompat.setAccessibilityHeading(this, true) }

    /**
     * Produces a one-line pill of MICRO text on a bg fill. Its padding is horizontal only, so its
     * height comes from minHeight.
     */
    fun badge(ctx: Context, text: CharSequence, @ColorRes fg: Int, @ColorRes bg: Int): TextView =
        text(ctx, TextLevel.MICRO, text, fg).apply {
            gravity = Gravity.CENTER
            maxLines = 1
            minHeight = Tok.px(ctx, R.dimen.nx_badge_height)
            val ph = Tok.px(ctx, R.dimen.nx_space_2)
            setPadding(ph, 0, ph, 0)
            // Only a fill and a corner are passed, with no stroke arguments.
            background = NxFrameDrawable(ColorStateList.valueOf(Tok.c(ctx, bg)),
                cornerPx = Tok.pxf(ctx, R.dimen.nx_corner_badge))
        }

    fun col(ctx: Context): LinearLayout = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    fun row(ctx: Context, gravity: Int = Gravity.CENTER_VERTICAL): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        this.gravity = gravity
    }

    /**
     * Produces a vertical column with the kind's drawable and the same card padding on all four
     * sides.
     */
    fun card(ctx: Context, kind: CardKind = CardKind.PLAIN): LinearLayout = col(ctx).apply {
        background = cardDrawable(ctx, kind)
        val p = Tok.px(ctx, R.dimen.nx_card_pad)
        setPadding(p, p, p, p)
    }

    fun cardDrawable(ctx: Context, kind: CardKind): Drawable {
        fun c(id: Int) = Tok.c(ctx, id)
        val stroke = Tok.pxf(ctx, R.dimen.nx_stroke)
        val strong = Tok.pxf(ctx, R.dimen.nx_stroke_selected)
        val corner = Tok.pxf(ctx, R.dimen.nx_corner_card)
        // A null line gives no stroke list and a stroke width of 0, so only the fill is drawn. The
        // px parameter lets PRICE and SELECTED use the thicker selected stroke instead of the
        // plain one.
        fun frame(fill: Int, line: Int?, px: Float = stroke) = NxFrameDrawable(ColorStateList.valueOf(fill),
            line?.let { ColorStateList.valueOf(it) }, if (line == null) 0f else px, corner)
        // Because this when is the return value, it must cover every CardKind, so adding a kind
        // means adding a branch here.
        return when (kind) {
            CardKind.PLAIN -> frame(c(R.color.nx_card), c(R.color.nx_border))
            CardKind.PRICE -> frame(c(R.color.nx_card), Tok.accent(ctx), strong)
            CardKind.SELECTED -> frame(Tok.accentContainer(ctx), Tok.accent(ctx), strong)
            CardKind.BLOCKED -> frame(c(R.color.nx_bad_container), c(R.color.nx_bad))
            CardKind.GOOD -> frame(c(R.color.nx_good_container), c(R.color.nx_good))
            CardKind.WARN -> frame(c(R.color.nx_sev_medium_soft), c(R.color.nx_warn))
            // Nested cards draw a fill only, on nx_card2, with their own corner dimen.
            CardKind.NESTED -> NxFrameDrawable(ColorStateList.valueOf(c(R.color.nx_card2)),
                cornerPx = Tok.pxf(ctx, R.dimen.nx_corner_nested))
            // Tiles are selectable, so fill and stroke follow the pressed/selected state.
            CardKind.TILE -> NxFrameDrawable(
                Tok.states(c(R.color.nx_card), pressed = c(R.color.nx_card2), selected = Tok.accentContainer(ctx)),
                Tok.states(c(R.color.nx_border), selected = Tok.accent(ctx)),
                stroke, Tok.pxf(ctx, R.dimen.nx_corner_tile), checkedStrokePx = strong)
        }
    }

    /**
     * The listener is set only when onClick is given, so a button built without one keeps whatever
     * click handling NxButton has by itself.
     */
    fun button(ctx: Context, kind: ButtonKind, text: CharSequence, onClick: (() -> Unit)? = null): NxButton =
        NxButton(ctx, kind).apply {
            setText(text)
            if (onClick != null) setOnClickListener { onClick() }
        }

    fun chip(ctx: Context, text: CharSequence): NxChip = NxChip(ctx).apply { setText(text) }

    fun icon(ctx: Context, @DrawableRes res: Int, @ColorRes tint: Int, @DimenRes size: Int = R.dimen.nx_icon_md): ImageView =
        AppCompatImageView(ctx).apply {
            setImageResource(res)
            imageTintList = Tok.csl(ctx, tint)
            // The icon is hidden from accessibility and sized as a fixed square, so any meaning
            // must come from nearby text or a labelled parent.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            layoutParams = LinearLayout.LayoutParams(Tok.px(ctx, size), Tok.px(ctx, size))
        }

    fun iconButton(
        ctx: Context, @DrawableRes icon: Int, description: CharSequence,
        tone: IconTone = IconTone.PLAIN, onClick: () -> Unit,
    ): ImageView = AppCompatImageButton(ctx).apply {
        setImageResource(icon)
        contentDescription = description
        isClickable = true
        isFocusable = true
        val tint = when (tone) {
            IconTone.PLAIN -> Tok.c(ctx, R.color.nx_icon)
            IconTone.GO -> Tok.accent(ctx)
            IconTone.STOP -> Tok.c(ctx, R.color.nx_bad)
        }
        // The tint switches to nx_dim while disabled, so setting isEnabled to false greys the icon
        // out.
        imageTintList = Tok.states(tint, disabled = Tok.c(ctx, R.color.nx_dim))
        // A transparent capsule that fills with nx_card2 only while pressed.
        background = NxFrameDrawable(Tok.states(Color.TRANSPARENT, pressed = Tok.c(ctx, R.color.nx_card2)), capsule = true)
        val size = Tok.px(ctx, R.dimen.nx_icon_button)
        // This centres the nx_icon_md glyph in the square button. For example, a 48 px button with
        // a 24 px icon gives 12 px of padding on each side.
        val pad = (size - Tok.px(ctx, R.dimen.nx_icon_md)) / 2
        setPadding(pad, pad, pad, pad)
        scaleType = ImageView.ScaleType.FIT_CENTER
        layoutParams = LinearLayout.LayoutParams(size, size)
        setOnClickListener { onClick() }
    }

    /** Square box with a centred glyph on a squircle fill. */
    fun glyphBox(
        ctx: Context, @DrawableRes glyph: Int, @ColorRes ink: Int, @ColorRes fill: Int,
        @DimenRes size: Int = R.dimen.nx_tile_glyph_box,
    ): View = FrameLayout(ctx).apply {
        background = NxFrameDrawable(ColorStateList.valueOf(Tok.c(ctx, fill)), capsule = true)
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        val s = Tok.px(ctx, size)
        layoutParams = LinearLayout.LayoutParams(s, s)
        // Only the avatar size gets the large glyph; any other size, the default tile box
        // included, gets the medium one.
        val g = Tok.px(ctx, if (size == R.dimen.nx_avatar) R.dimen.nx_icon_lg else R.dimen.nx_icon_md)
        addView(icon(ctx, glyph, ink), FrameLayout.LayoutParams(g, g, Gravity.CENTER))
    }

    fun input(ctx: Context, hint: CharSequence, maxLength: Int, multiline: Boolean = false): EditText =
        AppCompatEditText(ctx).apply {
            this.hint = hint
            style(this, TextLevel.BODY)
            setTextColor(Tok.csl(ctx, R.color.nx_text))
            setHintTextColor(Tok.c(ctx, R.color.nx_dim))
            // This replaces every input filter with a single length cap, so maxLength limits typed
            // text and truncates pasted text.
            filters = arrayOf(InputFilter.LengthFilter(maxLength))
            minHeight = Tok.px(ctx, R.dimen.nx_input_height)
            val p = Tok.px(ctx, R.dimen.nx_space_3)
            setPadding(p, p, p, p)
            background = NxFrameDrawable(Tok.csl(ctx, R.color.nx_card), Tok.csl(ctx, R.color.nx_input_stroke),
                Tok.pxf(ctx, R.dimen.nx_stroke), Tok.pxf(ctx, R.dimen.nx_corner_inner))
            // Multiline inputs start at three lines, anchor text at the top start and capitalise
            // sentences; the other branch keeps the input to one line.
            if (multiline) {
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                minLines = 3
                gravity = Gravity.TOP or Gravity.START
            } else {
                inputType = InputType.TYPE_CLASS_TEXT
                isSingleLine = true
            }
        }

    /** Thin progress line under the bars; indeterminate until a caller sets a max. */
    fun hairline(ctx: Context): LinearProgressIndicator = LinearProgressIndicator(ctx).apply {
        isIndeterminate = true
        trackThickness = Tok.px(ctx, R.dimen.nx_hairline)
        setIndicatorColor(Tok.accent(ctx))
        // With a transparent track, only the moving indicator is visible.
        trackColor = Color.TRANSPARENT
        layoutParams = LinearLayout.LayoutParams(MATCH, WRAP)
    }

    fun divider(ctx: Context): View = View(ctx).apply {
        setBackgroundColor(Tok.c(ctx, R.color.nx_border))
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        // Equal top and bottom margins of nx_space_3 leave the line centred between its
        // neighbours.
        layoutParams = LinearLayout.LayoutParams(MATCH, Tok.px(ctx, R.dimen.nx_hairline)).apply {
            topMargin = Tok.px(ctx, R.dimen.nx_space_3); bottomMargin = topMargin
        }
    }

    /** Weighted child of a horizontal row. */
    fun weight(w: Float = 1f): LinearLayout.LayoutParams = LinearLayout.LayoutParams(0, WRAP, w)

    fun wrap(): LinearLayout.LayoutParams = LinearLayout.LayoutParams(WRAP, WRAP)

    /** Full width; [top] is a dimen id for the top margin (0 for none). */
    fun matchWrap(@DimenRes top: Int = 0, ctx: Context? = null): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(MATCH, WRAP).apply { if (top != 0 && ctx != null) topMargin = Tok.px(ctx, top) }

    /** Weighted filler that pushes what follows to the row's end. */
    fun spacer(): LinearLayout.LayoutParams = LinearLayout.LayoutParams(0, 0, 1f)
}
