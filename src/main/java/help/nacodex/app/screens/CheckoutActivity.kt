/*
 * Runs a checkout screen that builds an order recap, a discount code field, payment currency chips
 * and a total, then hands payment to PayRunner. The current price lives in quote and is written to
 * AuditFlow.quote on every successful fetch. Each change goes through renderQuote, which sets the
 * total texts and decides whether the pay button is enabled. quoteJob holds the one quote request
 * in flight, and applyCode and requote cancel it before starting another. Payment progress arrives
 * as NxPay.State values in onPayState, which switches between busy and idle, shows banners, or
 * moves on to the paid screen. The draft id is saved in AuditFlow so that a reopened screen can
 * resume, redirect or show a refusal from onCreate.
 */
package help.nacodex.app.screens

import android.os.Bundle
import android.os.SystemClock
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import help.nacodex.app.R
import help.nacodex.app.auth.SessionStore
import help.nacodex.app.catalog.AuditCatalog
import help.nacodex.app.catalog.AuditSelection
import help.nacodex.app.data.CurrencyAmount
import help.nacodex.app.data.PayCurrency
import help.nacodex.app.data.Quote
import help.nacodex.app.flow.AuditFlow
import help.nacodex.app.flow.PayRunner
import help.nacodex.app.flow.UploadRunner
import help.nacodex.app.net.ApiError
import help.nacodex.app.net.ApiResult
import help.nacodex.app.pay.NxPay
import help.nacodex.app.pay.OrderDraftStore
import help.nacodex.app.ui.ButtonKind
import help.nacodex.app.ui.CardKind
import help.nacodex.app.ui.Fmt
import help.nacodex.app.ui.Nx
import help.nacodex.app.ui.NxActivity
import help.nacodex.app.ui.NxButton
import help.nacodex.app.ui.NxChip
import help.nacodex.app.ui.NxMessages
import help.nacodex.app.ui.NxStates
import help.nacodex.app.ui.TextLevel
import help.nacodex.app.ui.Tok
import help.nacodex.app.ui.addFull
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Checkout screen: order summary, discount code, payment currency and the pay
 * action, plus the states of a running payment.
 */
class CheckoutActivity : NxActivity() {

  private lateinit var catalog: AuditCatalog
  private lateinit var selection: AuditSelection
  /**
   * Set together with AuditFlow.quote after each successful fetch. It becomes null after a failed
   * fetch, and until the first fetch returns it holds whatever AuditFlow restored.
   */
  private var quote: Quote? = null
  /**
   * Cancelling this before a new request means a superseded request stops at its next suspension
   * point, so its reply is not rendered over a newer quote.
   */
  private var quoteJob: Job? = null
  /**
   * Set to true only after a price_changed failure has been re-quoted and shown. onPay then skips
   * the age check once. startPay, startFree and a successful code apply set it back to false.
   */
  internal var priceUpdated = false

  private lateinit var body: LinearLayout
  private lateinit var chipRow: LinearLayout
  private lateinit var totalAmount: TextView
  private lateinit var totalUsd: TextView
  private lateinit var totalRate: TextView
  private lateinit var pay: NxButton
  private lateinit var banner: LinearLayout
  private lateinit var status: TextView
  private lateinit var codeInput: EditText
  private lateinit var codeApply: NxButton
  private lateinit var codeState: LinearLayout
  /**
   * Filled once in build, one chip per PayCurrency. It is used to toggle the checked chip and to
   * write each currency's exact amount under its key.
   */
  private val chips = HashMap<PayCurrency, NxChip>()
  /**
   * Read as the default argument of renderCode, so a re-render from requote or removeCode keeps or
   * clears the same message.
   */
  private var codeMsg: String? = null   // error text kept across re-renders

  /**
   * The views are built before the draft check because showRefused writes into banner. The
   * CREDITED and SUBMITTED branches return early, so no quote is fetched and no state collector
   * starts on a screen that is finishing.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    AuditFlow.restore(this)
    catalog = AuditCatalog.load(this)
    selection = AuditFlow.selection(catalog)
    quote = AuditFlow.quote
    build()

    // Resume or redirect for a draft left over from an earlier run.
    val draft = AuditFlow.draftId?.let { OrderDraftStore.get(this, it) }
    draft?.let {
      when (it.state) {
        OrderDraftStore.State.CREDITED,
        OrderDraftStore.State.SUBMITTED -> { goPaid(it.id); return }
        // A signed draft is resumed only when no run is active, so a second PayRunner run is not
        // started for the same draft.
        OrderDraftStore.State.SIGNED -> if (!PayRunner.running) PayRunner.resume(this, it.id, forFlow = true)
        OrderDraftStore.State.REFUSED -> showRefused(it.id, it.failCode)
        else -> Unit
      }
    }

    // A quote restored from AuditFlow is shown as it is; otherwise one is fetched silently, which
    // leaves any refusal banner set above in place.
    if (quote == null) requote(silent = true) else renderQuote()

    // repeatOnLifecycle starts the collector each time the activity reaches STARTED and cancels it
    // when the activity drops below STARTED.
    lifecycleScope.launch {
      repeatOnLifecycle(Lifecycle.State.STARTED, CheckoutActivityCollectPayState(this@CheckoutActivity))
    }
  }

  private fun build() {
    val content = column()
    body = content

    // Order recap.
    content.addFull(Nx.card(this).also { card ->
      card.addView(Nx.row(this).also { row ->
        row.addView(Nx.label(this, getString(R.string.core_order_summary)), Nx.weight())
        // Finishing returns to the previous screen, where the selection can be changed.
        row.addView(Nx.button(this, ButtonKind.TEXT, getString(R.string.chk_change)) { finish() })
      })
      card.addFull(Nx.text(this, TextLevel.BODY_STRONG, Fmt.areas(catalog, selection.areas)))
      val repo = if (AuditFlow.isRepo) AuditFlow.repo else null
      repo?.let {
        card.addFull(Rows.keyValue(this, getString(R.string.core_repo_source), it.source.label, mono = true), R.dimen.nx_space_2)
      }
      // Only the depth id "high" counts as deep. The ETA is then looked up with "high" or, for any
      // other id, with "medium".
      val deep = selection.depthId == "high"
      val tier = selection.tier(catalog)
      card.addFull(Rows.keyValue(this, getString(R.string.cat_depth_label),
        getString(if (deep) R.string.cat_depth_deep else R.string.cat_depth_standard)), R.dimen.nx_space_2)
      card.addFull(Rows.keyValue(this, getString(R.string.core_size),
        Fmt.sizeKb(selection.sizeKb) + " · " + Fmt.tierLabel(tier), mono = true))
      card.addFull(Rows.keyValue(this, getString(R.string.core_eta),
        getString(R.string.cat_eta, Fmt.eta(tier, if (deep) "high" else "medium"))))
    })

    // Discount code.
    content.addFull(Nx.label(this, getString(R.string.chk_code_label)), R.dimen.nx_section_gap)
    codeInput = Nx.input(this, getString(R.string.chk_code_hint), maxLength = CODE_MAX)
    // Capitals and no suggestions help the user type a code, and applyCode normalizes the text
    // again anyway.
    codeInput.inputType = InputType.TYPE_CLASS_TEXT or
      InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
    codeInput.setSingleLine(true)
    codeApply = Nx.button(this, ButtonKind.SECONDARY, getString(R.string.chk_code_apply)) { applyCode() }
    content.addFull(Nx.row(this).also { row ->
      row.addView(codeInput, Nx.weight())
      row.addView(codeApply, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = Tok.px(this@CheckoutActivity, R.dimen.nx_space_2) })
    }, R.dimen.nx_space_2)
    codeState = Nx.col(this)
    content.addFull(codeState, R.dimen.nx_space_1)

    // Payment currency chips, equal width across one row.
    content.addFull(Nx.label(this, getString(R.string.chk_pay_with)), R.dimen.nx_section_gap)
    chipRow = Nx.row(this)
    // Each chip gets the same weight. Only chips after the first get a start margin, so the gaps
    // fall between chips and not at the row's edges.
    PayCurrency.values().forEachIndexed { index, currency ->
      val chip = Nx.chip(this, currency.key)
      chip.setOnClickListener { selectCurrency(currency) }
      chips[currency] = chip
      val lp = Nx.weight()
      if (index > 0) lp.marginStart = Tok.px(this, R.dimen.nx_space_2)
      chipRow.addView(chip, lp)
    }
    content.addFull(chipRow)

    // Total: exact amount, USD value and the rate time.
    val card = Nx.card(this, CardKind.PRICE)
    card.addView(Nx.label(this, getString(R.string.chk_total)))
    totalAmount = Nx.text(this, TextLevel.DISPLAY, "-", bold = true)
    totalUsd = Nx.text(this, TextLevel.META, "", R.color.nx_subtext, true)
    totalRate = Nx.text(this, TextLevel.META, "", R.color.nx_dim)
    card.addView(totalAmount)
    card.addView(totalUsd)
    card.addView(totalRate)
    card.addFull(Nx.row(this).also { row ->
      row.addView(Nx.icon(this, R.drawable.ic_nx_lock, R.color.nx_subtext, R.dimen.nx_icon_sm))
      row.addView(Nx.text(this, TextLevel.SECONDARY, getString(R.string.chk_locks),
        R.color.nx_subtext).apply { setPadding(Tok.px(this@CheckoutActivity, R.dimen.nx_space_2), 0, 0, 0) }, Nx.weight())
    }, R.dimen.nx_space_2)
    content.addFull(card, R.dimen.nx_section_gap)

    banner = Nx.col(this)
    content.addFull(banner, R.dimen.nx_space_3)

    content.addFull(Nx.text(this, TextLevel.META, getString(R.string.chk_refund_note),
      R.color.nx_subtext), R.dimen.nx_space_3)

    // Sticky action area.
    val actions = Nx.col(this)
    status = Nx.text(this, TextLevel.SECONDARY, "", R.color.nx_subtext).apply {
      visibility = View.GONE
      gravity = android.view.Gravity.CENTER
    }
    actions.addFull(status)
    pay = Nx.button(this, ButtonKind.PRIMARY, getString(R.string.chk_title)) { onPay() }
    actions.addFull(pay, R.dimen.nx_space_1)

    setScreen(pushedBar(getString(R.string.chk_title)), body, actions)
    // Restoring the stored currency needs no save. This call is also the first renderQuote after
    // pay exists.
    selectCurrency(AuditFlow.currency, persist = false)
    paymentsGate()
  }

  private fun paymentsGate() {
    if (!paymentsBlocked()) return
    showBanner(CardKind.BLOCKED,
      getString(R.string.core_payments_disabled))
  }

  /**
   * Exactly one chip ends up checked, the one equal to the chosen currency. The total is
   * re-rendered for that currency.
   */
  private fun selectCurrency(currency: PayCurrency, persist: Boolean = true) {
    AuditFlow.currency = currency
    if (persist) AuditFlow.save(this)
    chips.forEach { (c, chip) -> chip.isChecked = c == currency }
    renderQuote()
  }

  /**
   * Converts the line amount through NxPay.chainAmount and prints it without scientific notation.
   */
  private fun CurrencyAmount.exact(): String = NxPay.chainAmount(amount, currency).toPlainString()

  /**
   * Returns the first quote line for the currency. It returns null when there is no quote or the
   * quote has no line for that currency.
   */
  private fun line(currency: PayCurrency): CurrencyAmount? = quote?.lines?.firstOrNull { it.currency == currency }

  /**
   * Returns early when called before build has assigned pay. When there is no quote, the total
   * shows a dash and pay is off. When a quote exists but the chosen currency has no line, the rate
   * row names the missing currency instead.
   */
  private fun renderQuote() {
    if (!::pay.isInitialized) return
    val q = quote
    // Per-currency sublabels under the chips: show exact amounts.
    chips.forEach { (currency, chip) ->
      val l = q?.lines?.firstOrNull { it.currency == currency }
      chip.text = if (l != null) "${currency.key}\n${l.exact()}" else currency.key
    }
    val l = line(AuditFlow.currency)
    if (q == null || l == null) {
      totalAmount.text = "-"
      totalUsd.text = ""
      totalRate.text = if (q != null) getString(R.string.chk_currency_unavailable, AuditFlow.currency.key) else ""
      pay.text = getString(R.string.chk_title)
      pay.isEnabled = false
      return
    }
    // A free quote still shows its USD value. Pay stays enabled unless a run is active, since the
    // free path does not check paymentsBlocked.
    if (q.isFree) {
      totalAmount.text = getString(R.string.chk_free_total)
      totalUsd.text = Fmt.usd(q.totalUsd)
      totalRate.text = ""
      pay.text = getString(R.string.chk_free_order)
      pay.isEnabled = !PayRunner.running
      return
    }
    totalAmount.text = "${l.exact()} ${l.currency.key}"
    totalUsd.text = Fmt.usd(q.totalUsd)
    totalRate.text = getString(R.string.chk_rate_as_of, q.ratesAsOf)
    totalRate.setTextColor(Tok.c(this,
      if (q.toDisplay().isStale()) R.color.nx_warn else R.color.nx_dim))
    pay.text = getString(R.string.chk_pay_amount, l.exact(), l.currency.key)
    pay.isEnabled = !PayRunner.running && !paymentsBlocked()
  }

  // --- Discount code ---------------------------------------------------------

  private fun applyCode() {
    // The code is upper-cased and stripped of whitespace and hyphens, so " ab-12 cd" becomes
    // "AB12CD". A code that is empty after this removes any applied code.
    if (PayRunner.running) return
    val code = codeInput.text.toString().uppercase()
      .replace(Regex("[\\s-]"), "")
    if (code.isEmpty()) { removeCode(); return }
    codeMsg = null
    quoteJob?.cancel()
    // Both buttons stay off until the reply arrives. On an error, renderQuote re-enables pay for
    // the quote held before the attempt.
    codeApply.isEnabled = false
    loading(true)
    // Pay stays off for the whole call, so the quote in hand cannot be paid meanwhile.
    pay.isEnabled = false
    quoteJob = lifecycleScope.launch {
      val result = gateway.discountQuote(selection.toQuoteRequest(catalog), code)
      loading(false)
      codeApply.isEnabled = true
      when (result) {
        is ApiResult.Ok -> {
          // The discounted quote replaces the old one. priceUpdated is reset because a fresh price
          // is now on screen.
          quote = result.value
          AuditFlow.quote = result.value
          priceUpdated = false
          clearBanner()
          renderCode()
          renderQuote()
        }
        is ApiResult.Err -> {
          // The old quote is kept and only the error is shown under the field.
          codeMsg = codeError(result.error)
          renderCode()
          renderQuote()
        }
      }
    }
  }

  /**
   * Blocked while a payment runs. The discount is dropped from quote before requote because
   * requote reads quote?.discount to decide whether to send a code. AuditFlow.quote is cleared
   * until the new quote arrives.
   */
  private fun removeCode() {
    if (PayRunner.running) return
    codeInput.setText("")
    codeMsg = null
    quote = quote?.copy(discount = null)
    AuditFlow.quote = null
    renderCode()
    requote(silent = false)
  }

  // Maps discount error codes to their messages; anything else uses the generic text.
  private fun codeError(e: ApiError): String = when (e.code) {
    "discount_code_invalid" -> getString(R.string.chk_code_invalid)
    "discount_reserved_limit" -> getString(R.string.chk_code_limit)
    "discount_attempts" -> getString(R.string.chk_code_attempts)
    else -> NxMessages.of(this, e)
  }

  /**
   * Rebuilds the area under the code field from scratch: first the error, if any, then the applied
   * discount with a remove action. Returns early before build has created codeState.
   */
  private fun renderCode(error: String? = codeMsg) {
    if (!::codeState.isInitialized) return
    codeState.removeAllViews()
    error?.let {
      codeState.addFull(Nx.text(this, TextLevel.SECONDARY, it, R.color.nx_warn))
    }
    val d = quote?.discount ?: return
    // Applied discount with the list price it was taken from.
    codeState.addFull(Nx.row(this).also { row ->
      row.addView(Nx.text(this, TextLevel.SECONDARY,
        getString(R.string.chk_code_applied, d.pct, d.listUsd?.let { Fmt.usd(it) }.orEmpty()),
        R.color.nx_good), Nx.weight())
      row.addView(Nx.button(this, ButtonKind.TEXT, getString(R.string.chk_code_remove)) { removeCode() })
    })
  }

  /**
   * Only one banner is shown at a time; each call replaces the previous banner.
   */
  internal fun showBanner(kind: CardKind, text: String, action: Pair<String, () -> Unit>? = null) {
    banner.removeAllViews()
    val card = NxStates.banner(this, kind, text)
    action?.let { (label, run) ->
      card.addFull(Nx.button(this, ButtonKind.SECONDARY, label, run), R.dimen.nx_space_2)
    }
    banner.addView(card)
  }

  /**
   * The blocked-payments banner is re-added, so clearing other banners never hides it.
   */
  private fun clearBanner() {
    banner.removeAllViews()
    paymentsGate()
  }

  // --- Quoting ---------------------------------------------------------------

  internal fun requote(silent: Boolean, then: ((Quote) -> Unit)? = null) {
    quoteJob?.cancel()
    loading(true)
    pay.isEnabled = false
    val code = quote?.discount
    quoteJob = lifecycleScope.launch {
      val request = selection.toQuoteRequest(catalog)
      // An applied discount is requested again with the new quote.
      val result = if (code == null) gateway.quote(request) else gateway.discountQuote(request, code.code)
      loading(false)
      when (result) {
        is ApiResult.Ok -> {
          quote = result.value
          AuditFlow.quote = result.value
          if (!silent) clearBanner()
          renderCode()
          renderQuote()
          then?.invoke(result.value)
        }
        is ApiResult.Err -> {
          // The failing code is dropped and its reason shown. The retry calls requote with quote
          // null, so it reads no discount and fetches a plain quote. The recursion is therefore at
          // most one level deep.
          if (code != null) {
            // The code no longer applies: show why, then quote without it.
            quote = null
            AuditFlow.quote = null
            codeMsg = codeError(result.error)
            renderCode()
            requote(silent, then)
            return@launch
          }
          quote = null
          renderQuote()
          // Without a quote, pay stays off and the banner offers a retry.
          showBanner(CardKind.BLOCKED, getString(R.string.core_price_unavailable_retry),
            getString(R.string.action_retry).let { it to CheckoutActivityRetryQuote(this@CheckoutActivity) })
        }
      }
    }
  }

  // --- Paying ----------------------------------------------------------------

  private fun onPay() {
    if (PayRunner.running) return
    if (paymentsBlocked()) return
    // Reset so the new attempt can show its own unconfirmed banner.
    unconfirmedShown = false
    val priorDraft = AuditFlow.draftId?.let { OrderDraftStore.get(this, it) }
    when {
      priorDraft?.state == OrderDraftStore.State.SIGNED -> {
        PayRunner.resume(this, priorDraft.id, forFlow = true); return
      }
      priorDraft?.state == OrderDraftStore.State.REFUSED -> {
        showRefused(priorDraft.id, priorDraft.failCode); return
      }
    }
    val session = SessionStore.current(this)
    val inFlight = session?.let { OrderDraftStore.awaitingVerify(this, it.wallet) }
      ?.firstOrNull { System.currentTimeMillis() - it.updatedAtMs < SIGNED_RESUME_WINDOW_MS }
    if (inFlight != null) {
      AuditFlow.draftId = inFlight.id
      AuditFlow.save(this, true)
      PayRunner.resume(this, inFlight.id, forFlow = true)
      return
    }
    // Pay returns silently when there is no quote, no line for the chosen currency, or no amount
    // on that line.
    val q = quote ?: return
    if (q.isFree) { startFree(q); return }
    val currency = AuditFlow.currency
    val l = line(currency) ?: return
    val amount = l.amount ?: return
    // Re-price a quote older than the lock window unless an updated price was just shown.
      val priceAgeMs = System.currentTimeMillis() - q.fetchedAtMs
      // An unknown fetch time (zero or less) counts as too old. For example, a quote fetched 150 s
      // ago gives 150000 > 120000, so it is re-quoted first and the callback receives the amount
      // and currency seen now.
      if (!priceUpdated && (q.fetchedAtMs <= 0L || priceAgeMs > CheckoutActivity.LOCK_WINDOW_MS)) {
        requote(silent = true, then = CheckoutActivityPayIfPriceHeld(amount, this, currency)); return
    }
    startPay(q)
  }

  /**
   * Reads the line from the given quote, not from the field, so it pays the quote handed in. A
   * repo order needs AuditFlow.repoForDraft. Without it the user is told to verify first and pay
   * keeps its state.
   */
  internal fun startPay(q: Quote) {
    priceUpdated = false
    clearBanner()
    val currency = AuditFlow.currency
    val l = q.lines.firstOrNull { it.currency == currency } ?: return
    val amount = l.amount ?: return
    val repo: OrderDraftStore.Repo? = if (AuditFlow.isRepo) AuditFlow.repoForDraft() ?: run {
      snack(getString(R.string.core_repo_verify_first))
      return
    } else null
    // Pay is disabled before PayRunner starts, so a second tap cannot start another run.
    pay.isEnabled = false
    PayRunner.start(
      ctx = this, sender = sender, quote = q, currency = currency,
      title = Fmt.areas(catalog, selection.areas),
      archive = archiveFor(repo),
      requireAmount = amount, repo = repo,
    )
  }

  /**
   * The same repo check as startPay, but PayRunner.startFree takes no sender, currency or amount.
   */
  private fun startFree(q: Quote) {
    priceUpdated = false
    clearBanner()
    val repo: OrderDraftStore.Repo? = if (AuditFlow.isRepo) AuditFlow.repoForDraft() ?: run {
      snack(getString(R.string.core_repo_verify_first))
      return
    } else null
    pay.isEnabled = false
    PayRunner.startFree(
      ctx = this, quote = q,
      title = Fmt.areas(catalog, selection.areas),
      archive = archiveFor(repo),
      repo = repo,
    )
  }

  // Repo orders carry no archive; otherwise the picked zip, if any.
  private fun archiveFor(repo: OrderDraftStore.Repo?): OrderDraftStore.Archive? =
    if (repo != null) null else AuditFlow.zipUri?.let { uri ->
      OrderDraftStore.Archive(
        uri = uri.toString(), name = AuditFlow.zipName,
        files = AuditFlow.fileCount, unzippedBytes = AuditFlow.unzippedBytes,
        notes = AuditFlow.notes, prepLevel = AuditFlow.level.name,
        scanBlocked = AuditFlow.scanBlocked, scanWarned = AuditFlow.scanWarned,
        manifest = AuditFlow.manifestJson, countRule = AuditFlow.countRule,
        countedBytes = AuditFlow.countedBytes,
      )
    }

  /**
   * A null state hides the status line and re-renders. Terminal states are consumed through
   * PayRunner.consume in every branch that handles them.
   */
  internal fun onPayState(s: NxPay.State?) {
    if (s == null) { status.visibility = View.GONE; loading(false); renderQuote(); return }
    // A terminal state from a pay flow of another generation is consumed
    // without acting on it.
    val isTerminal = s is NxPay.State.Credited || s is NxPay.State.Pending ||
      s is NxPay.State.Failed || s is NxPay.State.Refused
    // A terminal state whose owner generation differs from AuditFlow.generation is consumed and
    // only re-renders, with no navigation or banner.
    if (isTerminal && PayRunner.ownerGeneration != AuditFlow.generation) {
      PayRunner.consume()
      renderQuote()
      return
    }
    when (s) {
      is NxPay.State.Quoting, is NxPay.State.Preparing -> busy(getString(R.string.state_loading))
      is NxPay.State.Signing -> busy(getString(R.string.chk_signing))
      is NxPay.State.Broadcasting -> busy(getString(R.string.chk_confirming))
      is NxPay.State.Verifying -> {
        busy(getString(R.string.chk_confirming))
        // The draft id is saved as soon as verification starts, so a reopened screen can find and
        // resume it.
        if (s.draftId.isNotBlank() && AuditFlow.draftId != s.draftId) {
          // Remember the draft being verified.
          AuditFlow.draftId = s.draftId
          AuditFlow.save(this, true)
        }
        // The timer starts only once per verification. idle sets verifyingSinceMs back to zero,
        // which lets a later verification start a new timer.
        if (verifyingSinceMs == 0L) {
          verifyingSinceMs = SystemClock.elapsedRealtime()
          lifecycleScope.launch {
            // After UNCONFIRMED_AFTER_MS, 30 s, the unconfirmed banner is shown only if the run is
            // still active.
            delay(CheckoutActivity.UNCONFIRMED_AFTER_MS)
            // Still running after the wait: tell the user it is unconfirmed.
            if (PayRunner.running) showUnconfirmed(s.draftId)
          }
        }
      }
      is NxPay.State.Credited -> {
        loading(false)
        // The state is consumed before navigating, since goPaid finishes this activity.
        PayRunner.consume()
        goPaid(s.draftId)
      }
      is NxPay.State.Pending -> {
        idle()
        val draftId = s.draftId
        // A pending payment from a different wallet shows the wallet warning. Any other pending
        // payment shows the unconfirmed banner.
        if (s.wrongWallet) {
          showWrongWallet(draftId)
        } else {
          showUnconfirmed(draftId)
        }
        PayRunner.consume()
      }
      is NxPay.State.Refused -> {
        idle()
        PayRunner.consume()
        showRefused(s.draftId, s.code)
      }
      is NxPay.State.Failed -> {
        idle()
        PayRunner.consume()
        onFailed(s)
      }
      else -> Unit
    }
  }

  // Refused payment: explain and link to the order.
  private fun showRefused(draftId: String, code: String?) {
    // The draft id is saved so that the refusal can be shown again from onCreate or onPay.
    AuditFlow.draftId = draftId
    AuditFlow.save(this)
    val message = NxMessages.payRefused(this, code.orEmpty())
    val action = getString(R.string.chk_view_order) to {
      startActivity(Nav.order(this, draftId))
    }
    showBanner(CardKind.BLOCKED, message, action)
  }

  private fun showWrongWallet(draftId: String) {
    // The paying wallet is read from the draft.
    val snapshot = OrderDraftStore.get(this, draftId) ?: return
    val paid = snapshot.wallet ?: return
    showBanner(CardKind.WARN, getString(R.string.core_pay_wrong_wallet,
      NxActivity.shortAddress(paid)))
  }

  private fun busy(message: String) {
    // The spinner is hidden once the unconfirmed banner is up, so the banner is not covered by a
    // busy state.
    loading(!unconfirmedShown)
    pay.isEnabled = false
    status.text = message
    status.visibility = View.VISIBLE
  }

  private fun idle() {
    loading(false)
    status.visibility = View.GONE
    // Clears the verification start so the next verifying state arms its own timer.
    verifyingSinceMs = 0L
    renderQuote()
  }

  private var unconfirmedShown = false
  private var verifyingSinceMs = 0L

  private fun showUnconfirmed(draftId: String) {
    // Shown at most once per attempt until onPay resets the flag. A blank draft id is ignored.
    if (unconfirmedShown || draftId.isBlank()) return
    unconfirmedShown = true
    loading(false)
    AuditFlow.draftId = draftId
    AuditFlow.save(this)
    val view = getString(R.string.chk_view_order) to {
      startActivity(Nav.order(this, draftId))
    }
    showBanner(CardKind.WARN, getString(R.string.chk_unconfirmed), view)
  }

  private fun onFailed(f: NxPay.State.Failed) {
    val currency = AuditFlow.currency
    // price_changed re-quotes and then sets priceUpdated, so the next tap pays the new price
    // without a second age check.
    when (f.code) {
      "price_changed" -> {
        // Re-quote and flag the new price.
        requote(silent = true) {
          priceUpdated = true
          showBanner(CardKind.WARN, getString(R.string.chk_price_updated))
        }
      }
      "payments_disabled" -> {
        paymentsGate()
      }
      "cancelled" -> snack(getString(R.string.chk_rejected))
      "fee_shortfall" -> {
        showBanner(CardKind.BLOCKED, getString(R.string.chk_fee_shortfall))
      }
      "timeout" -> snack(getString(R.string.chk_rejected))
      "insufficient_funds" -> {
        // Name the currency used and the two others.
        val others = PayCurrency.values().filter { it != currency }
        showBanner(CardKind.BLOCKED, getString(R.string.chk_insufficient,
          currency.key, others[0].key, others[1].key))
      }
      else -> showBanner(CardKind.BLOCKED, NxMessages.pay(this, f.code, f.error))
    }
  }

  /**
   * Starts the upload only for a CREDITED draft whose upload is not already running. finish keeps
   * Back from returning to checkout.
   */
  private fun goPaid(draftId: String) {
    AuditFlow.draftId = draftId
    AuditFlow.save(this)
    // Start the upload for a credited order unless it is already running.
    val draft = OrderDraftStore.get(this, draftId)
    if (draft?.state == OrderDraftStore.State.CREDITED && !UploadRunner.isRunning(draftId)) {
      UploadRunner.start(this, draftId)
    }
    startActivity(Nav.paid(this, draftId))
    finish()
  }

  private fun paymentsBlocked(): Boolean = false

  /**
   * Time values are in milliseconds: a 2 minute price lock, a 10 minute resume window for drafts
   * awaiting verification, and a 30 second wait before the unconfirmed banner. CODE_MAX caps the
   * characters in the code field.
   */
  private companion object {
    const val CODE_MAX = 14
    const val LOCK_WINDOW_MS = 120_000L
    const val SIGNED_RESUME_WINDOW_MS = 600_000L
    const val UNCONFIRMED_AFTER_MS = 30_000L
  }
}
