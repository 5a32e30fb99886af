/*
 * Lays out a vertical list of steps, one row per step, with a fixed-width node column on the left
 * and the step text on the right. A rail joins each node to the next one. The rail's colour comes
 * from the step it leaves, and the node's look comes from the step's state and failed flag. Each
 * call builds a new view tree, and an empty list yields an empty column.
 */
package help.nacodex.app.ui

import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import help.nacodex.app.R

/**
 * Vertical progress timeline.
 * done = filled dot + ✓ (✕ if failed), active = highlighted node image, todo = hollow circle; the rail's colour follows whether its step is done.
 */
object Timeline {
    /**
     * Builds the whole timeline (a column), ready to append to the end of any column.
     * One row per step: node and rail on the left, name/time/note on the right.
     */
    fun build(ctx: Context, steps: List<TimelineStep>): View = Nx.col(ctx).apply {
        steps.forEachIndexed { i, step ->
            addView(
                Nx.row(ctx, Gravity.TOP).apply {
                    val dotArea = FrameLayout(ctx).apply {
                        // The last step gets no rail, so the line ends at the final node.
                        if (i < steps.size - 1) {
                            val rail = View(ctx).apply {
                                setBackgroundColor(
                                    Tok.c(
                                        ctx,
                                        if (step.state == StepState.DONE) R.color.nx_step_done
                                        else R.color.nx_step_todo
                                    )
                                )
                            }
                            // The rail fills the row's height from 16 dp below its top. That
                            // carries it past the node and through the text column's bottom
                            // padding, down to where the next row's node sits.
                            addView(
                                rail,
                                FrameLayout.LayoutParams(
                                    Tok.px(ctx, R.dimen.nx_timeline_rail), FrameLayout.LayoutParams.MATCH_PARENT,
                                    Gravity.CENTER_HORIZONTAL
                                ).apply { topMargin = Tok.dp(ctx, 16) }
                            )
                        }
                        // The node is added after the rail, so the FrameLayout draws it on top of
                        // the rail's start.
                        val node: View = when (step.state) {
                            StepState.DONE -> FrameLayout(ctx).apply {
                                setBackgroundResource(R.drawable.nx_dot)
                                backgroundTintList = ColorStateList.valueOf(
                                    Tok.c(ctx, if (step.failed) R.color.nx_bad else R.color.nx_step_done)
                                )
                                contentDescription = ctx.getString(R.string.cd_step_done)
                                addView(
                                    Nx.icon(
                                        ctx,
                                        if (step.failed) R.drawable.ic_nx_close else R.drawable.ic_nx_check,
                                        R.color.nx_on_badge,
                                        R.dimen.nx_space_3
                                    ),
                                    FrameLayout.LayoutParams(Tok.dp(ctx, 10), Tok.dp(ctx, 10), Gravity.CENTER)
                                )
                                layoutParams = FrameLayout.LayoutParams(
                                    Tok.px(ctx, R.dimen.nx_timeline_dot), Tok.px(ctx, R.dimen.nx_timeline_dot),
                                    Gravity.CENTER_HORIZONTAL
                                ).apply { topMargin = Tok.dp(ctx, 2) }
                            }

                            StepState.ACTIVE -> ImageView(ctx).apply {
                                setImageResource(R.drawable.nx_timeline_dot_active)
                                contentDescription = ctx.getString(R.string.cd_step_active)
                                layoutParams = FrameLayout.LayoutParams(
                                    Tok.px(ctx, R.dimen.nx_timeline_dot_active),
                                    Tok.px(ctx, R.dimen.nx_timeline_dot_active),
                                    Gravity.CENTER_HORIZONTAL
                                )
                            }

                            StepState.TODO -> View(ctx).apply {
                                background = NxFrameDrawable(
                                    ColorStateList.valueOf(Tok.c(ctx, R.color.nx_card)),
                                    ColorStateList.valueOf(Tok.c(ctx, R.color.nx_step_todo)),
                                    Tok.dpf(ctx, 2f),
                                    0f,
                                    true
                                )
                                contentDescription = ctx.getString(R.string.cd_step_todo)
                                layoutParams = FrameLayout.LayoutParams(
                                    Tok.px(ctx, R.dimen.nx_timeline_dot), Tok.px(ctx, R.dimen.nx_timeline_dot),
                                    Gravity.CENTER_HORIZONTAL
                                ).apply { topMargin = Tok.dp(ctx, 2) }
                            }
                        }
                        addView(node)
                    }
                    // The node column is 24 dp wide and matches the row's height, which lets the
                    // rail span the whole row.
                    addView(dotArea, LinearLayout.LayoutParams(Tok.dp(ctx, 24), ViewGroup.LayoutParams.MATCH_PARENT))
                    addView(
                        Nx.col(ctx).apply {
                            val isLast = (i == steps.size - 1)
                            // Every row except the last gets bottom padding. That padding sets the
                            // gap between steps and, with it, how far the rail runs.
                            val pad = if (isLast) 0 else Tok.px(ctx, R.dimen.nx_space_5)
                            val lm = Tok.px(ctx, R.dimen.nx_space_3)
                            setPadding(lm, 0, 0, pad)

                            addView(
                                Nx.text(
                                    ctx,
                                    if (step.state == StepState.ACTIVE) TextLevel.BODY_STRONG else TextLevel.BODY,
                                    step.name,
                                    when {
                                        step.state == StepState.TODO -> R.color.nx_dim
                                        step.failed -> R.color.nx_bad
                                        else -> R.color.nx_text
                                    }
                                )
                            )
                            // A blank time or note adds no line, so a row can shrink to the name
                            // alone.
                            if (step.time.isNotBlank()) {
                                addView(Nx.text(ctx, TextLevel.META, step.time, R.color.nx_dim, true))
                            }
                            if (step.note.isNotBlank()) {
                                addView(Nx.text(ctx, TextLevel.SECONDARY, step.note, R.color.nx_subtext))
                            }
                        },
                        Nx.weight()
                    )
                },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            )
        }
    }
}
