/*
 * Shows one contribution, fetched by the id passed in the launching intent. onCreate shows a
 * skeleton, and each onResume (or a session restore) calls load. load fetches through the gateway
 * off the main path, clears the body, and then draws either the contribution or an error state.
 * render takes one of two layouts: an outcome card for audit findings, or a scored-receipt card
 * for everything else. Each layout ends with the locally stored submitted text. While the screen
 * is resumed, NxNotify.onScreenTarget holds this id, and inbox entries for it are marked read.
 */
package help.nacodex.app.screens

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import help.nacodex.app.R
import help.nacodex.app.data.Contribution
import help.nacodex.app.data.ContributionStatus
import help.nacodex.app.data.InboxStore
import help.nacodex.app.flow.ContributionTexts
import help.nacodex.app.net.ApiResult
import help.nacodex.app.notify.NxNotify
import help.nacodex.app.ui.CardKind
import help.nacodex.app.ui.Fmt
import help.nacodex.app.ui.Nx
import help.nacodex.app.ui.NxActivity
import help.nacodex.app.ui.NxMessages
import help.nacodex.app.ui.NxStates
import help.nacodex.app.ui.TextLevel
import help.nacodex.app.ui.Tok
import help.nacodex.app.ui.addFull
import java.math.BigDecimal
import kotlinx.coroutines.launch

/**
 * Contribution detail: the status stamp and submitted date, the scored-receipt card
 * (score, summary, categories, and reward tiles on an approved contribution), the
 * outcome card for an audit finding once it is final, and the text the user submitted.
 */
class ContributionDetailActivity : NxActivity() {

    override val goldJourney = true

    private lateinit var id: String
    private lateinit var body: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the id is missing, the activity finishes and returns before body is set. Android then
        // goes straight to destruction, so onResume and onPause never read the uninitialized
        // fields.
        id = intent.getStringExtra(Nav.EXTRA_ID) ?: run { finish(); return }
        // The three-row skeleton stays until the first load finishes and clears body.
        body = column().also { it.addView(NxStates.skeleton(this, 3)) }
        setScreen(pushedBar(id, mono = true), body)
    }

    override fun onResume() {
        super.onResume()
        // While this contribution is on screen, its notifications count as read.
        NxNotify.onScreenTarget = id
        // This runs on every resume, so inbox entries that arrived while the user was away are
        // cleared on return.
        InboxStore.markTargetRead(this, id)
        // Reloading on each resume means a status change made elsewhere shows up when the user
        // comes back.
        load()
    }

    override fun onPause() {
        // The target is cleared only when it still names this contribution, so a value another
        // screen has already set is left alone.
        if (NxNotify.onScreenTarget == id) NxNotify.onScreenTarget = ""
        super.onPause()
    }

    /**
     * After a restored session the data is fetched again, because a fetch made before the restore
     * may have failed.
     */
    override fun onSessionRestored() = load()

    private fun load() {
        loading(true)
        lifecycleScope.launch {
            val c = gateway.contribution(id)
            // Loading is switched off, and the skeleton or the previous render is removed, only
            // after the call returns. A repeated load therefore rebuilds the body instead of
            // adding to it.
            loading(false)
            body.removeAllViews()
            when (c) {
                is ApiResult.Ok -> render(c.value)
                is ApiResult.Err -> {
                    // A not-available error shows a static message. Any other error shows a retry
                    // action that calls load again.
                    body.addFull(
                        if (c.error.isNotAvailable) NxStates.notAvailable(this@ContributionDetailActivity, getString(R.string.core_contrib_not_available))
                        else NxStates.error(this@ContributionDetailActivity, NxMessages.of(this@ContributionDetailActivity, c.error)) { load() },
                    )
                    // The submitted text comes from local storage, so it is still shown when the
                    // fetch fails.
                    submittedText()
                }
            }
        }
    }

    private fun render(x: Contribution) {
        // Status line — stamp + submitted date.
        val (stamp, stampFg, stampBg) = Tok.contributionStamp(this, x)
        val statusRow = Nx.row(this).apply {
            addView(Nx.badge(this@ContributionDetailActivity, stamp, stampFg, stampBg), Nx.wrap())
            addView(
                Nx.text(this@ContributionDetailActivity, TextLevel.META,
                    Fmt.date(x.submittedAtMs), R.color.nx_dim, mono = true)
                    .apply { gravity = Gravity.END },
                Nx.weight(),
            )
        }
        body.addFull(statusRow)
        body.addFull(Nx.text(this, TextLevel.TITLE, x.title), R.dimen.nx_space_2)

        // This branch returns early, so an audit finding never gets the score card or the reward
        // tiles.
        if (x.isAuditFindings) {
            // Audit findings: the outcome text (summary, or the reason when the summary
            // is blank) is shown only once the contribution is final.
            val text = x.summary.ifBlank { x.reason }
            // A non-final finding shows no card at all. A final finding whose summary and reason
            // are both blank also shows none.
            if (x.status.isFinal) {
                if (text.isNotBlank()) {
                    val card = Nx.card(this)
                    card.addView(Nx.label(this, getString(R.string.con_disc_outcome)))
                    card.addFull(
                        Nx.text(this, TextLevel.BODY, text),
                        R.dimen.nx_space_2,
                    )
                    // Every outcome card includes the paid note. The implementation line is added
                    // only when implText returns a string.
                    card.addFull(
                        Nx.text(this, TextLevel.META, getString(R.string.con_disc_paid_note), R.color.nx_dim),
                        R.dimen.nx_space_2,
                    )
                    implText(x)?.let {
                        card.addFull(
                            Nx.text(this, TextLevel.META, getString(it), R.color.nx_dim),
                            R.dimen.nx_space_2,
                        )
                    }
                    body.addFull(card, R.dimen.nx_space_4)
                }
            }
            submittedText()
            return
        }

        // The card appears once the contribution is final or already has a score. A pending
        // contribution with no score shows only the status, title and submitted text. A final one
        // with a null score shows 0 points.
        if (x.status.isFinal || x.score != null) {
            // The scored-receipt card: score, summary and categories.
            val card = Nx.card(this)
            card.addView(Nx.label(this, getString(R.string.con_score)))
            card.addView(
                Nx.text(this, TextLevel.DISPLAY, getString(R.string.con_points, x.score ?: 0),
                    R.color.nx_gold, mono = true),
            )
            if (x.summary.isNotBlank()) {
                card.addFull(Nx.text(this, TextLevel.BODY, x.summary), R.dimen.nx_space_2)
            }
            if (x.categories.isNotEmpty()) {
                card.addFull(Nx.label(this, getString(R.string.con_influenced)), R.dimen.nx_space_4)
                val chips = Nx.col(this)
                // Each category becomes its own badge, stacked in a column with a small top
                // margin.
                x.categories.forEach { cat ->
                    chips.addView(
                        Nx.badge(this, cat, R.color.nx_text, R.color.nx_sev_low_soft).apply {
                            // These two settings override the badge's usual styling so that
                            // category names show as written.
                            isAllCaps = false
                            letterSpacing = 0f
                        },
                        Nx.wrap().also { it.topMargin = Tok.px(this, R.dimen.nx_space_1) },
                    )
                }
                card.addFull(chips)
            }
            // An approved contribution also shows its implementation status and reward tiles.
            if (x.status == ContributionStatus.APPROVED) {
                implText(x)?.let {
                    card.addFull(
                        Nx.text(this, TextLevel.META, getString(it), R.color.nx_dim),
                        R.dimen.nx_space_2,
                    )
                }
                card.addFull(tiles(x), R.dimen.nx_space_4)
            }
            body.addFull(card, R.dimen.nx_space_4)
        }
        submittedText()
    }

    /**
     * The implementation-status string for an approved contribution, keyed off its
     * `rewardStatus` token, or null when it is not approved or the token is unknown.
     */
    private fun implText(x: Contribution): Int? {
        // Only approved contributions get an implementation line, so the audit branch and the
        // scored branch both rely on this guard.
        if (x.status != ContributionStatus.APPROVED) return null
        // Tokens are matched exactly. Any other value, including a different case, gives null and
        // the line is left out.
        return when (x.rewardStatus) {
            "reviewed" -> R.string.con_impl_reviewed
            "awaiting_integration" -> R.string.con_impl_awaiting
            "implemented" -> R.string.con_impl_done
            else -> null
        }
    }

    /** Reward tiles: applications, this quarter, and lifetime (NaCodex amount first, credits otherwise). */
    private fun tiles(x: Contribution): View = Nx.col(this).apply {
        // The lifetime value is earnedNx when present, otherwise lifetimeCr when it is positive,
        // otherwise earnedCr. Example: earnedNx null, lifetimeCr 0 and earnedCr 12.5 shows
        // Fmt.credits(12.5).
        val stages = listOf(
            R.string.con_applications to x.applications.toString(),
            R.string.con_this_quarter to Fmt.credits(x.quarterCr),
            R.string.con_lifetime to
                (x.earnedNx?.let { Fmt.nacodex(it) } ?: Fmt.credits(if (x.lifetimeCr > BigDecimal.ZERO) x.lifetimeCr else x.earnedCr)),
        )
        addView(Nx.row(this@ContributionDetailActivity, 48).apply {
            stages.forEachIndexed { i, (label, value) ->
                val tile = Nx.card(this@ContributionDetailActivity, CardKind.NESTED).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    minimumHeight = Tok.px(this@ContributionDetailActivity, R.dimen.nx_sev_tile_height)
                }
                tile.addView(Nx.text(this@ContributionDetailActivity, TextLevel.HEADING, value, R.color.nx_gold, mono = true).apply {
                    gravity = Gravity.CENTER
                })
                tile.addView(Nx.text(this@ContributionDetailActivity, TextLevel.MICRO, getString(label), R.color.nx_dim).apply {
                    gravity = Gravity.CENTER
                    letterSpacing = 0.04f
                })
                // Each tile has the same weight, so the three tiles split the width evenly.
                addView(tile, Nx.weight().apply {
                    // Only tiles after the first get a start margin, which puts gaps between tiles
                    // and none at the outer edge.
                    if (i > 0) marginStart = Tok.px(this@ContributionDetailActivity, R.dimen.nx_sev_tile_gap)
                })
            }
        })
        // The right-aligned note sits under the tile row.
        addView(
            Nx.text(this@ContributionDetailActivity, TextLevel.META,
                getString(R.string.core_in_nacodex), R.color.nx_dim).apply { gravity = Gravity.END },
            Nx.matchWrap(R.dimen.nx_space_1, this@ContributionDetailActivity),
        )
    }

    /**
     * Shows the text the user submitted for this contribution, read from the local
     * submit-flow store; nothing is shown when none was stored. Long text is capped.
     */
    private fun submittedText() {
        // When nothing was stored for this id, even the section label is skipped.
        val text = ContributionTexts.get(this, id) ?: return
        body.addFull(Nx.label(this, getString(R.string.core_submitted_text)), R.dimen.nx_section_gap)
        // The cap counts characters. A 6,500-character text shows its first 6,000 characters plus
        // an ellipsis, while a text of exactly 6,000 characters is shown unchanged.
        val shown = if (text.length > MAX_SHOWN) text.take(MAX_SHOWN) + "…" else text
        val card = Nx.card(this, CardKind.NESTED)
        card.addView(Nx.text(this, TextLevel.SECONDARY, shown, mono = true))
        body.addFull(card)
    }

    internal companion object {
        const val MAX_SHOWN = 6_000
    }
}
