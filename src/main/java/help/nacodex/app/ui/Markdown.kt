/*
 * Turns a Markdown string into views appended to a LinearLayout, one source line at a time. render
 * normalizes CRLF and splits on newlines, buffering lines between ``` markers and flushing each
 * block as one monospace NESTED card. Every other line is classified by its leading characters,
 * and its text passes through inline to style **bold** and `code`.
 */
package help.nacodex.app.ui

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.widget.LinearLayout
import android.widget.TextView
import help.nacodex.app.R

/**
 * Simple Markdown renderer.
 * Supports: # ## ### · - · --- · | tables | **bold** · `code` · ``` ```
 */
object Markdown {

    fun render(ctx: Context, body: LinearLayout, md: String, selectable: Boolean = false) {
        // Makes the text selectable when asked to.
        fun sel(view: TextView): TextView {
            if (selectable) view.setTextIsSelectable(true)
            return view
        }

        var fence = false
        val code = StringBuilder()
        for (raw in md.replace("\r\n", "\n").split('\n')) {
            // Only trailing space is trimmed, so code keeps its indentation; the checks below trim
            // the start themselves only where they need to.
            val line = raw.trimEnd()
            if (line.trimStart().startsWith("```")) {
                // A closing fence emits the card even when the block is empty, then clears the
                // buffer for the next block.
                if (fence) {
                    val box = Nx.card(ctx, CardKind.NESTED)
                    box.addView(sel(Nx.text(ctx, TextLevel.META, code.toString().trimEnd(), mono = true)))
                    addFull(body, box, R.dimen.nx_space_2)
                    code.setLength(0)
                }
                fence = !fence
                continue
            }
            if (fence) {
                code.append(line).append('\n')
                continue
            }
            when {
                line.isBlank() -> {
                    // Skip blank lines (no spacer needed)
                }
                // Checked before headings; any line starting with three dashes, such as "----",
                // becomes a divider.
                line.startsWith("---") ->
                    body.addView(Nx.divider(ctx))
                line.startsWith("# ") ->
                    addFull(body, sel(Nx.text(ctx, TextLevel.TITLE, inline(line.removePrefix("# ")))), R.dimen.nx_space_4)
                line.startsWith("## ") ->
                    addFull(body, sel(Nx.text(ctx, TextLevel.HEADING, inline(line.removePrefix("## ")))), R.dimen.nx_section_gap)
                line.startsWith("### ") ->
                    addFull(body, sel(Nx.text(ctx, TextLevel.BODY_STRONG, inline(line.removePrefix("### ")))), R.dimen.nx_space_4)
                // Table rows must start with | at column zero; "| a | b |" becomes "a  ·  b",
                // while a "|---|:-:|" row reduces to blank and is dropped.
                line.startsWith("|") -> {
                    // Separator rows made of | - : are skipped
                    if (!line.replace("|", "").replace("-", "").replace(":", "").isBlank()) {
                        val cells = line.trim('|').split('|').joinToString("  ·  ") { it.trim() }
                        addFull(body, sel(Nx.text(ctx, TextLevel.SECONDARY, inline(cells), R.color.nx_subtext)), R.dimen.nx_space_1)
                    }
                }
                // Bullets get a • prefix; numbered items such as "2) x" keep their number as
                // typed, since removePrefix leaves them unchanged.
                line.trimStart().startsWith("- ") ||
                    Regex("\\d+[.)]\\s.*").matches(line.trimStart()) -> {
                    val prefix = if (line.trimStart().startsWith("- ")) "• " else ""
                    val item = line.trimStart().removePrefix("- ")
                    addFull(body, sel(Nx.text(ctx, TextLevel.BODY, inline(prefix + item))), R.dimen.nx_space_1)
                }
                else -> addFull(body, sel(Nx.text(ctx, TextLevel.BODY, inline(line))), R.dimen.nx_space_2)
            }
        }
        // An unclosed fence at the end still flushes its buffered code, but an empty one adds
        // nothing.
        if (fence && code.isNotEmpty()) {
            val box = Nx.card(ctx, CardKind.NESTED)
            box.addView(sel(Nx.text(ctx, TextLevel.META, code.toString().trimEnd(), mono = true)))
            addFull(body, box, R.dimen.nx_space_2)
        }
    }

    /** **bold** and `code` within a line. */
    fun inline(s: String): CharSequence {
        val out = SpannableStringBuilder()
        var i = 0
        while (i < s.length) {
            when {
                // indexOf returns -1 when there is no closing **, so j > i fails and the marker is
                // copied literally one character at a time.
                s.startsWith("**", i) -> {
                    val j = s.indexOf("**", i + 2)
                    if (j > i) {
                        val start = out.length
                        out.append(s, i + 2, j)
                        // Span offsets are positions in out, not in s, because the markers are
                        // left out; "a **b** c" bolds out[2, 3).
                        out.setSpan(StyleSpan(Typeface.BOLD), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        i = j + 2
                    } else { out.append(s[i]); i++ }
                }
                // Markers do not nest: text inside ** is copied raw, so backticks there stay
                // literal, and vice versa.
                s[i] == '`' -> {
                    val j = s.indexOf('`', i + 1)
                    if (j > i) {
                        val start = out.length
                        out.append(s, i + 1, j)
                        out.setSpan(TypefaceSpan("monospace"), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        i = j + 1
                    } else { out.append(s[i]); i++ }
                }
                else -> { out.append(s[i]); i++ }
            }
        }
        return out
    }
}
