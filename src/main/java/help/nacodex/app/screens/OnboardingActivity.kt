/*
 * Runs a three-page first-run tour. onCreate builds a fixed frame once: a skip row, a page box, a
 * dot row and a bottom button. render() then rebuilds the page box, the dots and the button label
 * from `page`. Next moves forward until the last page and then calls finishOnboarding, while Skip
 * calls it at once. Both `page` and `arcsPlayed` are saved across recreation, so the same page
 * comes back and the arc animation does not replay.
 */
package help.nacodex.app.screens

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Animatable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import help.nacodex.app.R
import help.nacodex.app.core.NxPrefs
import help.nacodex.app.ui.ButtonKind
import help.nacodex.app.ui.Nx
import help.nacodex.app.ui.NxActivity
import help.nacodex.app.ui.NxStates
import help.nacodex.app.ui.TextLevel
import help.nacodex.app.ui.Tok
import help.nacodex.app.ui.addFull
import help.nacodex.app.ui.parcelableExtra

/**
 * First-run tour: three pages, then hands the user over to connection setup.
 */
class OnboardingActivity : NxActivity() {

    override val needsSession = false

    /**
     * Current page index, 0 to 2; render() treats any value other than 0 or 1 as the last page.
     */
    private var page = 0
    // The arc animations play once; the flag is saved across recreation so
    // they are not replayed.
    private var arcsPlayed = false
    /**
     * These three views are assigned in onCreate before the first render(), which reads all of
     * them.
     */
    private lateinit var pageBox: LinearLayout
    private lateinit var dots: LinearLayout
    private lateinit var next: View

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // A null state on first launch, or a missing key, both start the tour at page 0.
        page = state?.getInt(K_PAGE, 0) ?: 0
        arcsPlayed = state?.getBoolean(K_ARCS, false) ?: false
        val context: Context = this

        // The skip row sits at the end edge and finishes the tour from any page.
        val skip = Nx.row(context, Gravity.END or Gravity.CENTER_VERTICAL).apply {
            minimumHeight = Tok.px(context, R.dimen.nx_app_bar_height)
            setPadding(0, 0, Tok.px(context, R.dimen.nx_space_2), 0)
            addView(Nx.button(context, ButtonKind.TEXT, getString(R.string.onb_skip)) { finishOnboarding() })
        }
        val middle = column().apply {
            pageBox = Nx.col(context).apply { gravity = Gravity.CENTER_HORIZONTAL }
            addFull(pageBox, R.dimen.nx_section_gap)
            dots = Nx.row(context, Gravity.CENTER)
            addFull(dots, R.dimen.nx_section_gap)
        }
        // On pages 0 and 1 this advances and redraws, for example from 1 to 2. On page 2 it
        // finishes the tour.
        next = Nx.button(context, ButtonKind.PRIMARY, getString(R.string.onb_next)) {
            if (page < 2) { page++; render() } else finishOnboarding()
        }
        val root = Nx.col(context).apply { addView(skip); addView(middle) }
        setScreen(null, root, next)
        // Must come after pageBox, dots and next are set, or the lateinit reads would throw.
        render()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(K_PAGE, page)
        outState.putBoolean(K_ARCS, arcsPlayed)
    }

    private fun render() {
        val context: Context = this
        // Clears the previous page's views so pages do not stack up on each other.
        pageBox.removeAllViews()
        when (page) {
            0 -> {
                pageBox.addView(
                    ImageView(context).apply {
                        setImageResource(R.drawable.nx_logo_large)
                        contentDescription = getString(R.string.cd_logo)
                    },
                    LinearLayout.LayoutParams(
                        Tok.px(context, R.dimen.nx_logo_onboarding),
                        Tok.px(context, R.dimen.nx_logo_onboarding),
                    ),
                )
                val arcs = Nx.row(context, Gravity.CENTER).apply {
                    addView(arc(R.drawable.nx_arc_detect_anim, R.drawable.nx_arc_detect))
                    addView(arc(R.drawable.nx_arc_write_anim, R.drawable.nx_arc_write))
                }
                pageBox.addFull(arcs, R.dimen.nx_space_4)
                // Set only after both arc() calls have read the flag, so both arcs animate on the
                // first showing of page 0 and later showings use the still images.
                arcsPlayed = true
                text(R.string.onb_1_title, R.string.onb_1_body)
                pageBox.addFull(
                    Nx.text(context, TextLevel.META, getString(R.string.brand_motto), R.color.nx_dim)
                        .apply { gravity = Gravity.CENTER },
                    R.dimen.nx_space_6,
                )
            }
            1 -> {
                pageBox.addView(ImageView(context).apply { setImageResource(R.drawable.nx_arc_detect) },
                    LinearLayout.LayoutParams(Tok.dp(context, 96), Tok.dp(context, 64)))
                pageBox.addFull(Nx.chip(context, getString(R.string.core_onb_currencies)).apply {
                    isClickable = false; isFocusable = false
                }, R.dimen.nx_space_4)
                text(R.string.onb_2_title, R.string.onb_2_body)
            }
            else -> {
                pageBox.addView(ImageView(context).apply { setImageResource(R.drawable.nx_arc_write) },
                    LinearLayout.LayoutParams(Tok.dp(context, 96), Tok.dp(context, 64)))
                pageBox.addView(Nx.badge(context, getString(R.string.con_tier_major), R.color.nx_good, R.color.nx_good_soft),
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply { topMargin = Tok.px(context, R.dimen.nx_space_4) })
                text(R.string.onb_3_title, R.string.onb_3_body)
            }
        }
        // Page indicator: 3 quiet dots, the current one blue.
        dots.removeAllViews()
        // Draws one dot per page and colours the dot at index `page`. On page 1 this gives muted,
        // blue, muted.
        repeat(3) { i ->
            dots.addView(NxStates.dot(context, if (i == page) R.color.nx_blue else R.color.nx_muted, 8).apply {
                (layoutParams as LinearLayout.LayoutParams).apply {
                    marginStart = Tok.dp(context, 4); marginEnd = Tok.dp(context, 4)
                }
            })
        }
        // Passes the 1-based page number and the total, for example 1 and 3 on page 0.
        dots.contentDescription = getString(R.string.core_onb_page, page + 1, 3)
        (next as? TextView)?.text = getString(if (page < 2) R.string.onb_next else R.string.onb_connect)
    }

    /**
     * Adds a centred title and then a centred body text below it, each with its own top gap.
     */
    private fun text(title: Int, body: Int) {
        val context: Context = this
        pageBox.addFull(
            Nx.text(context, TextLevel.TITLE, getString(title)).apply { gravity = Gravity.CENTER },
            R.dimen.nx_section_gap,
        )
        pageBox.addFull(
            Nx.text(context, TextLevel.BODY, getString(body), R.color.nx_subtext).apply { gravity = Gravity.CENTER },
            R.dimen.nx_space_3,
        )
    }

    /**
     * A 96×64 arc image: animated the first time when animators are enabled,
     * otherwise the still drawable. Hidden from accessibility.
     */
    private fun arc(anim: Int, still: Int): View {
        val context: Context = this
        return ImageView(context).apply {
            // Animates only when the arcs have not played yet and the system has animators
            // enabled; otherwise it shows the still image.
            val play = !arcsPlayed && ValueAnimator.areAnimatorsEnabled()
            setImageResource(if (play) anim else still)
            layoutParams = LinearLayout.LayoutParams(Tok.dp(context, 96), Tok.dp(context, 64))
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            // Posting defers start() until the view has been attached. A drawable that is not
            // Animatable is left as it is.
            if (play) post { (drawable as? Animatable)?.start() }
        }
    }

    private fun finishOnboarding() {
        // Records completion before leaving the screen.
        NxPrefs.setOnboarded(this)
        // Uses the caller's NEXT intent when one is present, otherwise the intent from Nav.home.
        val next = intent.parcelableExtra(Nav.EXTRA_NEXT, Intent::class.java) ?: Nav.home(this)
        startActivity(Nav.connect(this, next))
        // Removes the tour from the back stack, so Back from the connect screen does not return
        // here.
        finish()
    }

    private companion object {
        /**
         * Bundle keys used to save and restore the instance state.
         */
        const val K_PAGE = "page"
        const val K_ARCS = "arcs"
    }
}
