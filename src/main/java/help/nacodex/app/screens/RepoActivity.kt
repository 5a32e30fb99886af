/*
 * A repository link screen: the user types a GitHub link, onCheck parses it with GitHubUrl and
 * asks the gateway for a quote, and render rebuilds the result area from AuditFlow's stored
 * repository plus this activity's flags. Ownership is then proven by onVerify for public
 * repositories or by the GitHub connection for private ones, and onNext moves on only once a
 * verified repository exists. The private flow adds a connection box that refreshGithub reloads on
 * each resume and that onConnect, onConfirm, onCancelPending and onDisconnect change. Every
 * coroutine re-reads the current link or source after its network call and drops answers that no
 * longer match.
 */
package help.nacodex.app.screens

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import help.nacodex.app.R
import help.nacodex.app.bridge.ClaudeBridge
import help.nacodex.app.catalog.AuditCatalog
import help.nacodex.app.catalog.AuditSelection
import help.nacodex.app.data.GithubStatus
import help.nacodex.app.data.PayCurrency
import help.nacodex.app.data.QuoteRequest
import help.nacodex.app.data.RepoQuote
import help.nacodex.app.flow.AuditFlow
import help.nacodex.app.net.ApiError
import help.nacodex.app.net.ApiResult
import help.nacodex.app.repo.GitHubUrl
import help.nacodex.app.repo.GithubPending
import help.nacodex.app.repo.RepoError
import help.nacodex.app.ui.ButtonKind
import help.nacodex.app.ui.CardKind
import help.nacodex.app.ui.Fmt
import help.nacodex.app.ui.IconTone
import help.nacodex.app.ui.Nx
import help.nacodex.app.ui.NxActivity
import help.nacodex.app.ui.NxButton
import help.nacodex.app.ui.NxMessages
import help.nacodex.app.ui.NxStates
import help.nacodex.app.ui.TextLevel
import help.nacodex.app.ui.Tok
import help.nacodex.app.ui.addFull
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The repository link screen: paste a GitHub link, check it, see its
 * details and quote, and prove ownership before continuing. In the
 * private flow it also manages the GitHub connection that grants
 * read access to private repositories.
 */
class RepoActivity : NxActivity() {

    /**
     * Loaded in onCreate before the first render; tierLabel and defaultSelection read its tiers
     * and code areas.
     */
    private lateinit var catalog: AuditCatalog

    /**
     * True while a check request runs: it makes onCheck return early, disables the check button
     * and puts the checking text in the result area. verifying does the same for onVerify and the
     * verify button.
     */
    private var checking = false
    private var verifying = false
    /**
     * Shown as an error card only while no repository is stored. A new check or a real edit of the
     * link clears it.
     */
    private var checkError: ApiError? = null
    /**
     * Warning banner text inside the ownership card; null shows no banner. It is reset by each
     * check, each verify and each real edit.
     */
    private var verifyMessage: String? = null

    // GitHub connection state for the private flow. `gh` is null until
    // a status call answers; `ghInstallUrl` is remembered from the last
    // connect call for the "no repositories" case.
    private var gh: GithubStatus? = null
    /**
     * While true, onConnect, onConfirm and onDisconnect return early and the connection buttons
     * are disabled; onCancelPending does not check it.
     */
    private var ghBusy = false
    /**
     * Banner text at the bottom of the connection card in every state. onConnect and onConfirm
     * clear it; refreshGithub can set it from the failed marker or a status error.
     */
    private var ghMessage: String? = null
    /**
     * Held only in this instance's memory, so after the activity is recreated the install button
     * stays hidden until the next successful connect.
     */
    private var ghInstallUrl: String? = null

    // The running requote for the shown repository, if any.
    private var quoteJob: Job? = null

    /**
     * These views are assigned in onCreate before render is first called; render and its card
     * builders read all of them.
     */
    private lateinit var input: EditText
    private lateinit var inputError: TextView
    private lateinit var check: NxButton
    private lateinit var result: LinearLayout
    private lateinit var ghBox: LinearLayout
    private lateinit var nextHint: TextView
    private lateinit var next: NxButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come first: the lines below read isRepo, isPrivateRepo and repoInput from the
        // restored flow state.
        AuditFlow.restore(this)
        // Opened without a repository source: default to GitHub.
        if (!AuditFlow.isRepo) AuditFlow.setSource(this, AuditFlow.Source.GITHUB)
        catalog = AuditCatalog.load(this)

        val body = column()

        // The GitHub connection box is only part of the private flow.
        ghBox = Nx.col(this)
        // The box is always created, so renderGithub's isInitialized check passes in both flows,
        // but it is attached only in the private flow.
        if (AuditFlow.isPrivateRepo) body.addFull(ghBox)

        // The label gets a section gap only when the connection box sits above it; in the public
        // flow it is the first item, so the gap is 0.
        body.addFull(
            Nx.label(this, getString(R.string.core_repo_link_label)),
            if (AuditFlow.isPrivateRepo) R.dimen.nx_section_gap else 0,
        )
        // MAX_LINK (300) is handed to Nx.input along with the hint text.
        input = Nx.input(this, getString(R.string.core_repo_link_hint), MAX_LINK)
            .apply {
                inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_VARIATION_URI
                imeOptions = EditorInfo.IME_ACTION_GO
                // Set before the watcher exists, so restoring the link
                // does not clear the stored repository.
                setText(AuditFlow.repoInput)
                // The keyboard's Go action runs the same check as the button; returning true
                // consumes that action and any other action falls through.
                setOnEditorActionListener { _, id, _ ->
                    if (id == EditorInfo.IME_ACTION_GO) { onCheck(); true } else false
                }
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
                    override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
                    // Only the after-change callback does work; a null Editable is passed on as an
                    // empty string.
                    override fun afterTextChanged(s: Editable?) = onTyped(s?.toString() ?: "")
                })
            }
        body.addFull(input)
        // Starts hidden. onCheck shows it with the parse problem; onTyped and a successful parse
        // hide it again.
        inputError = Nx.text(this, TextLevel.META, "", R.color.nx_bad)
            .apply { visibility = View.GONE }
            .also { body.addFull(it, R.dimen.nx_space_1) }
        // render disables this button while a check runs.
        check = Nx.button(this, ButtonKind.SECONDARY, getString(R.string.core_repo_check)) { onCheck() }
            .also { body.addFull(it, R.dimen.nx_space_3) }

        // The public-repos notice belongs to the public flow only.
        if (!AuditFlow.isPrivateRepo) {
            body.addFull(
                NxStates.banner(this, CardKind.PLAIN, getString(R.string.core_repo_public_note)),
                R.dimen.nx_space_3,
            )
        }

        // Emptied and refilled by every render call.
        result = Nx.col(this).also { body.addFull(it, R.dimen.nx_section_gap) }

        // Footer: a hint until the link is verified, then the continue button.
        val footer = Nx.col(this)
        // Visible only when a repository is stored but not yet verified; render keeps the continue
        // button disabled in that same state.
        nextHint = Nx.text(
            this, TextLevel.META, getString(R.string.core_repo_verify_first), R.color.nx_subtext,
        ).apply { gravity = Gravity.CENTER }.also { footer.addFull(it) }
        next = Nx.button(this, ButtonKind.PRIMARY, getString(R.string.scan_continue)) { onNext() }
            .also { footer.addFull(it, R.dimen.nx_space_1) }

        val title = getString(
            if (AuditFlow.isPrivateRepo) R.string.core_repo_private_title
            else R.string.core_repo_title,
        )
        // render runs after setScreen because it needs result, check, next and nextHint to be
        // assigned.
        setScreen(pushedBar(title), body, footer)
        render()

        // A stored repository without a quote gets one fetched now.
        if (AuditFlow.repo != null && AuditFlow.repo?.quote == null) requoteShown()
    }

    override fun onResume() {
        super.onResume()
        // Returning from the GitHub authorize flow: reconcile status.
        if (AuditFlow.isPrivateRepo) refreshGithub()
    }

    /**
     * Editing the link drops the checked repository; the screen is
     * re-rendered only when there was something to reset.
     */
    private fun onTyped(text: String) {
        // Any keystroke hides the parse error, even one that leaves the trimmed link unchanged.
        if (inputError.visibility == View.VISIBLE) inputError.visibility = View.GONE
        // The comparison ignores surrounding whitespace, so adding a trailing space keeps the
        // checked repository.
        if (text.trim() == AuditFlow.repoInput.trim()) return
        // Read before clearRepo, which drops the repository.
        val wasAdded = AuditFlow.repo != null
        AuditFlow.clearRepo(this, text)
        // When nothing was shown there is nothing on screen to reset, so render is skipped.
        if (wasAdded || checkError != null) {
            checkError = null
            verifyMessage = null
            render()
        }
    }

    /** Parses the link, asks the gateway for a repository quote and stores the outcome. */
    private fun onCheck() {
        if (checking) return
        // The private flow needs a live GitHub connection first.
        if (AuditFlow.isPrivateRepo && gh?.connected != true) {
            snack(getString(R.string.core_gh_connect_first))
            return
        }
        // The exact text is kept so that, after the request, it can be compared with the input to
        // detect edits.
        val typed = input.text?.toString() ?: ""
        val parsed = GitHubUrl.parse(typed)
        if (parsed is GitHubUrl.Result.Bad) {
            inputError.text = NxMessages.repoUrl(this, parsed.problem)
            inputError.visibility = View.VISIBLE
            return
        }
        // Bad has already returned, so the remaining result is treated as Ok to reach its repo.
        parsed as GitHubUrl.Result.Ok
        inputError.visibility = View.GONE
        // Hides the soft keyboard; a missing InputMethodManager is tolerated by the safe call.
        getSystemService(InputMethodManager::class.java)
            ?.hideSoftInputFromWindow(input.windowToken, 0)

        val src = parsed.repo
        checking = true
        checkError = null
        verifyMessage = null
        // Stops any running requote of the previous repository before the new check starts.
        quoteJob?.cancel()
        render()
        loading(true)
        lifecycleScope.launch {
            // A blank ref is sent as null, so the request names no branch.
            val branch = src.ref.takeUnless { it.isBlank() }
            // The size and Android flag are not known before the quote arrives, so the selection
            // is built with 0 bytes and false; requoteShown uses the stored values instead.
            val q = gateway.repoQuote(src.url, branch, defaultSelection(0L, false), AuditFlow.isPrivateRepo)
            // Both flags are reset before the staleness test, so a dropped answer still re-enables
            // the check button and hides the loader.
            checking = false
            loading(false)
            // The link changed meanwhile: this answer no longer applies.
            if (input.text.toString().trim() != typed.trim()) {
                render()
                return@launch
            }
            when (q) {
                is ApiResult.Ok ->
                    AuditFlow.setRepo(this@RepoActivity, typed.trim(), q.value)
                is ApiResult.Err -> {
                    // The link and the repository leave together.
                    AuditFlow.clearRepo(this@RepoActivity, typed)
                    checkError = q.error
                }
            }
            render()
        }
    }

    private fun onVerify() {
        // With no stored repository there is nothing to verify.
        val r = AuditFlow.repo ?: return
        if (verifying) return
        verifying = true
        verifyMessage = null
        render()
        loading(true)
        lifecycleScope.launch {
            // Verification uses only the owner and name, not the branch or commit.
            val v = gateway.repoVerify(r.source.owner, r.source.name)
            verifying = false
            loading(false)
            // The link changed meanwhile: this answer no longer applies.
            if (AuditFlow.repo?.source != r.source) {
                render()
                return@launch
            }
            when (v) {
                is ApiResult.Ok -> if (v.value.verified) {
                    AuditFlow.setRepoVerified(this@RepoActivity, true)
                } else {
                    AuditFlow.setRepoVerified(this@RepoActivity, false)
                    verifyMessage = getString(R.string.core_repo_not_verified, r.verifyPath)
                }
                is ApiResult.Err -> {
                    if (RepoError.of(v.error.code) == RepoError.NOT_VERIFIED) {
                        // The verification file was not found yet.
                        AuditFlow.setRepoVerified(this@RepoActivity, false)
                        verifyMessage = getString(R.string.core_repo_not_verified, r.verifyPath)
                    } else {
                        // Other errors only show a message and leave the verified flag as it was.
                        verifyMessage = NxMessages.of(this@RepoActivity, v.error)
                    }
                }
            }
            render()
        }
    }

    private fun onNext() {
        // The continue button is enabled only for a stored, verified repository. This also returns
        // early when repoForDraft yields null.
        if (AuditFlow.repoForDraft() == null) return
        startActivity(Nav.catalog(this))
    }

    // ---- rendering ----

    private fun render() {
        // The result area holds no state of its own; everything is rebuilt from the fields and
        // AuditFlow.
        result.removeAllViews()
        check.isEnabled = !checking
        val r = AuditFlow.repo
        next.isEnabled = r != null && AuditFlow.repoVerified
        nextHint.visibility = if (r != null && !AuditFlow.repoVerified) View.VISIBLE else View.GONE

        // Branch order matters: a running check hides everything else, an error card shows only
        // when no repository is stored, and with neither the area stays empty.
        when {
            checking ->
                result.addView(
                    Nx.text(this, TextLevel.SECONDARY, getString(R.string.core_repo_checking), R.color.nx_subtext),
                )
            // checkError is a mutable property, so the null test does not smart-cast it; the !!
            // relies on that test.
            r == null && checkError != null -> result.addView(errorCard(checkError!!))
            r != null -> {
                result.addFull(detailsCard(r))
                result.addFull(quoteCard(r), R.dimen.nx_card_gap)
                // Private repositories are proven by the GitHub
                // connection; public ones by the verification file.
                result.addFull(
                    if (r.source.isPrivate) privateAccessCard() else ownershipCard(r),
                    R.dimen.nx_card_gap,
                )
            }
        }
    }

    /** The error card for a failed check, with a retry where the error is
     *  retryable and a switch to ZIP upload where that is offered. */
    private fun errorCard(e: ApiError): View {
        // The not-available state takes precedence over every other error, including the
        // private-flow case below.
        if (e.isNotAvailable) return NxStates.notAvailable(this)
        // In the private flow this code means the connected account cannot read the repository.
        if (AuditFlow.isPrivateRepo && e.code == "repo_private_or_missing") {
            return NxStates.error(this, getString(R.string.core_gh_not_readable), null)
        }
        val known = RepoError.of(e.code)
        // Codes RepoError does not know (of returns null) always get a retry; known codes get one
        // only when marked retryable.
        val retry = if (known == null || known.retryable) { { onCheck() } } else null
        val base = NxStates.error(this, NxMessages.of(this, e), retry)
        // The ZIP switch is appended only when NxStates.error returned a LinearLayout; otherwise
        // it is not offered.
        if (known?.useZip == true && base is LinearLayout) {
            base.addFull(
                Nx.button(this, ButtonKind.SECONDARY, getString(R.string.core_src_zip)) {
                    // Switches the flow source, then finishes this screen, returning to the one
                    // below it.
                    AuditFlow.setSource(this, AuditFlow.Source.ZIP)
                    finish()
                },
                R.dimen.nx_space_2,
            )
        }
        return base
    }

    private fun detailsCard(r: RepoQuote): View {
        val card = Nx.card(this)
        card.addView(Nx.label(this, getString(R.string.core_repo_details)))
        card.addView(Nx.text(this, TextLevel.BODY_STRONG, r.source.fullName, mono = true))
        // A blank ref means the repository's default branch.
        val ref = r.source.ref.takeUnless { it.isBlank() } ?: getString(R.string.core_repo_default_branch)
        card.addFull(
            Rows.keyValue(this, getString(R.string.core_repo_branch), ref, mono = !r.source.ref.isBlank()),
            R.dimen.nx_space_2,
        )
        card.addFull(Rows.keyValue(this, getString(R.string.core_repo_commit), r.source.shortSha, mono = true))
        card.addFull(Rows.keyValue(this, getString(R.string.core_size), Fmt.size(r.sizeBytes), mono = true))
        card.addFull(Rows.keyValue(this, getString(R.string.core_files), r.fileCount.toString(), mono = true))
        card.addFull(
            Rows.keyValue(this, getString(R.string.core_repo_excluded), r.excludedCount.toString(), mono = true),
        )
        card.addFull(Rows.keyValue(this, getString(R.string.core_repo_tier), tierLabel(r)))
        card.addFull(
            Nx.button(this, ButtonKind.TEXT, getString(R.string.core_repo_open)) {
                openUrl(r.source.browserUrl)
            }.icon(R.drawable.ic_nx_external)
                .also {
                    it.contentDescription =
                        getString(R.string.core_repo_open) + ". " +
                            getString(R.string.cd_open_external)
                    it.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                },
            R.dimen.nx_space_1,
        )
        return card
    }

    private fun tierLabel(r: RepoQuote): String {
        val tier = catalog.tiers.firstOrNull { it.id == r.sizeTier }
            ?: catalog.tierFor((r.sizeBytes + 1023L) / 1024L)
        return Fmt.tierLabel(tier)
    }

    /** The price card: the USDC amount as headline, the other currencies below. */
    private fun quoteCard(r: RepoQuote): View {
        val card = Nx.card(this, kind = CardKind.PRICE)
        card.addView(Nx.label(this, getString(R.string.core_repo_quote_label)))
        card.addView(
            Nx.text(this, TextLevel.SECONDARY, getString(R.string.core_repo_quote_sub), R.color.nx_subtext),
        )
        val q = r.quote
        // Computed before the null test; a null quote simply gives a null lead.
        val lead = q?.lines?.firstOrNull { it.currency == PayCurrency.USDC }
        if (q == null) {
            // Still loading, or the requote failed.
            val pending = quoteJob?.isActive == true
            card.addFull(
                Nx.text(
                    this, TextLevel.SECONDARY,
                    getString(if (pending) R.string.state_loading else R.string.cat_quote_error),
                    R.color.nx_subtext,
                ),
                R.dimen.nx_space_2,
            )
        } else {
            // Without a USDC line, the headline falls back to the total in USD.
            val hero = lead?.let { "${Fmt.amount(it)} USDC" } ?: Fmt.usd(q.totalUsd)
            card.addFull(Nx.text(this, TextLevel.DISPLAY, hero, mono = true), R.dimen.nx_space_2)
            val others = q.lines
                .filter { it.currency != PayCurrency.USDC }
                .joinToString(" · ", transform = RepoActivityAmountLabel)
            if (others.isNotBlank()) {
                card.addView(Nx.text(this, TextLevel.META, others, R.color.nx_subtext, mono = true))
            }
            card.addView(Nx.text(this, TextLevel.META, getString(R.string.chk_rate_as_of, q.ratesAsOf), R.color.nx_dim))
        }
        return card
    }

    /** The ownership proof for public repositories: the verification file
     *  path, its token, an AI help handoff and the verify button. */
    private fun ownershipCard(r: RepoQuote): View {
        val card = Nx.card(this)
        card.addView(Nx.label(this, getString(R.string.core_repo_owner_label)))
        card.addView(
            Nx.text(this, TextLevel.BODY, getString(R.string.core_repo_owner_body, r.verifyPath)),
        )
        // The token is selectable and has its own copy button, built by tokenRow.
        val tokenRow = tokenRow(r.verifyToken)
        card.addFull(tokenRow, R.dimen.nx_space_3)
        card.addFull(
            Nx.button(this, ButtonKind.SECONDARY, getString(R.string.core_repo_ai)) {
                // What ClaudeBridge.repoVerifyInstructions builds from owner, name, path and token
                // is passed to startSafely.
                startSafely(
                    ClaudeBridge.repoVerifyInstructions(
                        this, r.source.owner, r.source.name, r.verifyPath, r.verifyToken,
                    ),
                )
            }.icon(R.drawable.ic_nx_share),
            R.dimen.nx_space_3,
        )
        // Once verified, a success card replaces both the verify button and any verifyMessage
        // banner.
        if (AuditFlow.repoVerified) {
            card.addFull(
                Nx.card(this, kind = CardKind.GOOD).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(Nx.icon(this@RepoActivity, R.drawable.ic_nx_check, R.color.nx_good, R.dimen.nx_icon_md))
                    addView(
                        Nx.text(this@RepoActivity, TextLevel.BODY_STRONG, getString(R.string.core_repo_verified))
                            .apply { setPadding(Tok.px(context, R.dimen.nx_space_2), 0, 0, 0) },
                        Nx.weight(),
                    )
                },
                R.dimen.nx_space_3,
            )
        } else {
            verifyMessage?.let { card.addFull(NxStates.banner(this, CardKind.WARN, it), R.dimen.nx_space_3) }
            card.addFull(
                Nx.button(
                    this, ButtonKind.PRIMARY,
                    getString(if (verifying) R.string.core_repo_verifying else R.string.core_repo_verify),
                ) { onVerify() }.apply { isEnabled = !verifying },
                R.dimen.nx_space_3,
            )
        }
        return card
    }

    // ---- private repositories via GitHub ----

    /** Picks up a failed connect marker, then reads the GitHub status from the gateway. */
    private fun refreshGithub() {
        // When GithubPending.takeFailed() reports true, the failure text is set before the status
        // is read.
        if (GithubPending.takeFailed()) {
            ghMessage = getString(R.string.core_gh_failed)
        }
        // The first render uses the old gh at once; the second runs after the status answer
        // arrives.
        renderGithub()
        lifecycleScope.launch {
            // gh is replaced on every answer. An error sets it to null, which brings back the
            // connect offer and blocks onCheck.
            when (val st = gateway.githubStatus()) {
                is ApiResult.Ok -> gh = st.value
                // A NotAvailable error stays silent; others are shown.
                is ApiResult.Err -> {
                    gh = null
                    if (!st.error.isNotAvailable) {
                        ghMessage = NxMessages.of(this@RepoActivity, st.error)
                    }
                }
            }
            renderGithub()
        }
    }

    /**
     * The GitHub connection card of the private flow: confirm a pending
     * installation, show the connected account, or offer to connect.
     */
    private fun renderGithub() {
        // Returns early when ghBox is not yet assigned or the flow is public; in the public flow
        // the box is never attached anyway.
        if (!::ghBox.isInitialized || !AuditFlow.isPrivateRepo) return
        ghBox.removeAllViews()
        val card = Nx.card(this)
        card.addView(Nx.label(this, getString(R.string.core_gh_label)))
        // A pending installation takes precedence over any status, even a connected one.
        val pending = GithubPending.peek()
        val st = gh
        when {
            pending != null -> {
                card.addView(Nx.text(this, TextLevel.BODY, getString(R.string.core_gh_confirm_body)))
                card.addFull(
                    Nx.button(this, ButtonKind.PRIMARY, getString(R.string.core_gh_confirm)) {
                        onConfirm(pending)
                    }.apply { isEnabled = !ghBusy },
                    R.dimen.nx_space_3,
                )
                card.addFull(
                    Nx.button(this, ButtonKind.TEXT, getString(R.string.core_gh_cancel)) {
                        onCancelPending(pending)
                    }.apply { isEnabled = !ghBusy },
                    R.dimen.nx_space_1,
                )
            }
            st != null && st.connected -> {
                card.addView(Nx.text(this, TextLevel.BODY_STRONG, getString(R.string.core_gh_connected, st.login), mono = false))
                val n = st.repositories.size
                // A truncated list appends " +" after the plural count text.
                val repoNote = if (st.truncated) " +" else ""
                card.addView(
                    Nx.text(
                        this, TextLevel.META,
                        resources.getQuantityString(R.plurals.pl_gh_repos, n, n) + repoNote,
                        R.color.nx_subtext,
                    ),
                )
                if (st.repositories.isNotEmpty()) {
                    card.addFull(
                        Nx.text(this, TextLevel.META, st.repositories.take(8).joinToString("\n"), R.color.nx_dim, mono = true),
                        R.dimen.nx_space_2,
                    )
                } else {
                    // Connected, but no repository is accessible: offer
                    // the installation page and a reconnect.
                    card.addFull(
                        NxStates.banner(this, CardKind.WARN, getString(R.string.core_gh_no_repos)),
                        R.dimen.nx_space_2,
                    )
                    // Shown only after a connect call made by this instance returned an install
                    // URL.
                    ghInstallUrl?.let { url ->
                        card.addFull(
                            Nx.button(this, ButtonKind.SECONDARY, getString(R.string.core_gh_install)) {
                                openUrl(url)
                            }.icon(R.drawable.ic_nx_external),
                            R.dimen.nx_space_2,
                        )
                    }
                    card.addFull(
                        Nx.button(this, ButtonKind.SECONDARY, getString(R.string.core_gh_reconnect)) { onConnect() }
                            .apply { isEnabled = !ghBusy },
                        R.dimen.nx_space_2,
                    )
                }
                card.addFull(
                    Nx.button(this, ButtonKind.TEXT, getString(R.string.core_gh_disconnect)) { onDisconnect() }
                        .apply { isEnabled = !ghBusy },
                    R.dimen.nx_space_2,
                )
            }
            else -> {
                card.addView(
                    Nx.text(
                        this, TextLevel.BODY,
                        getString(if (st?.expired == true) R.string.core_gh_expired else R.string.core_gh_intro),
                    ),
                )
                card.addFull(
                    Nx.button(this, ButtonKind.PRIMARY, getString(if (ghBusy) R.string.state_loading else R.string.core_gh_connect)) {
                        onConnect()
                    }.icon(R.drawable.ic_nx_external).apply { isEnabled = !ghBusy },
                    R.dimen.nx_space_3,
                )
                card.addFull(
                    Nx.text(this, TextLevel.META, getString(R.string.core_gh_install_note), R.color.nx_subtext),
                    R.dimen.nx_space_2,
                )
            }
        }
        // The banner is added in all three states, below the card's other content.
        ghMessage?.let { card.addFull(NxStates.banner(this, CardKind.WARN, it), R.dimen.nx_space_3) }
        ghBox.addView(card)
    }

    private fun onConnect() {
        if (ghBusy) return
        ghBusy = true
        ghMessage = null
        renderGithub()
        lifecycleScope.launch {
            val r = gateway.githubConnect()
            ghBusy = false
            when (r) {
                is ApiResult.Ok -> {
                    // Kept for the "no repositories" case.
                    ghInstallUrl = r.value.installUrl
                    renderGithub()
                    // The card is re-rendered before the authorize page opens; coming back
                    // triggers onResume and so refreshGithub.
                    openUrl(r.value.authorizeUrl)
                }
                is ApiResult.Err -> {
                    ghMessage = NxMessages.of(this@RepoActivity, r.error)
                    renderGithub()
                }
            }
        }
    }

    /** Confirms the pending installation id, then clears the pending
     *  marker whatever the outcome. */
    private fun onConfirm(pending: String) {
        if (ghBusy) return
        ghBusy = true
        ghMessage = null
        renderGithub()
        lifecycleScope.launch {
            val r = gateway.githubConfirm(pending)
            // The marker is cleared on success and on failure alike, so the confirm state is gone
            // when refreshGithub renders again.
            GithubPending.clear()
            ghBusy = false
            // The failure text can still be replaced inside refreshGithub if the status call then
            // fails with a shown error.
            if (r is ApiResult.Err) ghMessage = getString(R.string.core_gh_confirm_failed)
            refreshGithub()
        }
    }

    /** Drops the pending installation locally, then tells the gateway
     *  without waiting on the outcome. */
    private fun onCancelPending(pending: String) {
        // Cleared and rendered at once; the gateway call's result is ignored.
        GithubPending.clear()
        renderGithub()
        lifecycleScope.launch {
            gateway.githubCancel(pending)
        }
    }

    private fun onDisconnect() {
        if (ghBusy) return
        ghBusy = true
        renderGithub()
        lifecycleScope.launch {
            // The disconnect result is ignored; the steps below run whatever the outcome.
            gateway.githubDisconnect()
            ghBusy = false
            // A repository checked through this connection is dropped.
            AuditFlow.clearRepo(this@RepoActivity, AuditFlow.repoInput)
            refreshGithub()
            // refreshGithub redraws the connection box; render redraws the result area, which is
            // now empty.
            render()
        }
    }

    /** The confirmation that the connected account grants access to the private repository. */
    private fun privateAccessCard(): View {
        val card = Nx.card(this, kind = CardKind.GOOD)
        card.orientation = LinearLayout.HORIZONTAL
        card.gravity = Gravity.CENTER_VERTICAL
        card.addView(Nx.icon(this, R.drawable.ic_nx_check, R.color.nx_good, R.dimen.nx_icon_md))
        // Falls back to the literal "GitHub" when no status is known.
        val account = gh?.login ?: "GitHub"
        card.addView(
            Nx.text(this, TextLevel.BODY_STRONG, getString(R.string.core_gh_access_ok, account))
                .apply { setPadding(Tok.px(context, R.dimen.nx_space_2), 0, 0, 0) },
            Nx.weight(),
        )
        return card
    }

    /** The selectable token plus a copy button with its own description. */
    private fun tokenRow(token: String): View {
        val row = Nx.card(this, kind = CardKind.NESTED)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.addView(
            Nx.text(this, TextLevel.BODY, token, R.color.nx_text, mono = true)
                .apply { setTextIsSelectable(true) },
            Nx.weight(),
        )
        row.addView(
            Nx.iconButton(
                this, R.drawable.ic_nx_copy, getString(R.string.core_repo_copy_token), IconTone.PLAIN,
            ) { copyText(getString(R.string.core_repo_copy_token), token) },
        )
        return row
    }

    /** Fetches a quote for the shown repository and stores it. */
    private fun requoteShown() {
        // Without a stored repository there is nothing to requote.
        val shown = AuditFlow.repo ?: return
        quoteJob?.cancel()
        quoteJob = lifecycleScope.launch {
            // Unlike onCheck, this uses the stored size and Android flag.
            val request = defaultSelection(shown.sizeBytes, shown.androidDetected)
            // Any error result becomes null and leaves the quote missing.
            val q = (gateway.quote(request) as? ApiResult.Ok)?.value
            // Dropped if the link changed meanwhile.
            val now = AuditFlow.repo
            // Example: a requote starts for a/b, then a/c is checked meanwhile. The sources
            // differ, so the a/b quote is dropped.
            if (q != null && now != null && now.source == shown.source) {
                // The stored repository is replaced by a copy that carries the new quote.
                AuditFlow.repo = now.copy(quote = q)
            }
            // Nulled before rendering so quoteCard reads a still-missing quote as an error, not as
            // loading.
            quoteJob = null
            render()
        }
        // This render runs while the job is active, so the price card shows the loading text.
        render()
    }

    /** Broad default selection: every code area at "medium" depth. */
    private fun defaultSelection(sizeBytes: Long, androidDetected: Boolean): QuoteRequest {
        // Converting to a set drops duplicate area ids before the selection is built.
        val all = catalog.codeAreaIds.toSet()
        val selection = AuditSelection(all, "medium", sizeBytes, androidDetected)
        return selection.toQuoteRequest(catalog)
    }

    /**
     * MAX_LINK is handed to Nx.input in onCreate.
     */
    private companion object {
        /** Maximum length of the link input. */
        const val MAX_LINK = 300
    }
}
