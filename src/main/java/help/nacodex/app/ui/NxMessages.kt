/*
 * Turns failure signals from the API, repository checks, GitHub link validation, sign-in and
 * payments into localized user texts, each read through Context.getString. For an ApiError, `of`
 * tries a few specific codes first, then a RepoError mapping, and only then the kind-based
 * mapping. Within that mapping, FORBIDDEN and BAD_REQUEST are passed on to the server-code table.
 * `pay` sends only connectivity-type errors back through `of` and otherwise maps payment business
 * codes. The object holds no state, so the calls need no particular order.
 */
package help.nacodex.app.ui

import android.content.Context
import help.nacodex.app.R
import help.nacodex.app.auth.NxAuth
import help.nacodex.app.net.ApiError
import help.nacodex.app.prep.UploadLimits
import help.nacodex.app.repo.GitHubUrl
import help.nacodex.app.repo.RepoError

/**
 * Core's error dictionary: maps API errors, repository problems, link checks, sign-in and
 * payment failures to user texts.
 * Unknown code/kind → fallback `core_err_generic`.
 */
object NxMessages {

    /** ApiError -> user text. Unknown code -> fallback. */
    fun of(ctx: Context, e: ApiError): String {
        // Specific codes first, then the generic text by kind.
        if (e.code == "order_not_found") {
            // Checked before anything else, so this code wins over both the RepoError lookup and
            // the kind mapping, whatever e.kind is.
            return ctx.getString(R.string.core_order_not_found)
        }
        // RepoError.of yields null for codes it does not map, and then control falls through. A
        // match returns the repository guidance regardless of kind, so a NOT_FOUND-kind error with
        // a repo code never reaches core_err_not_found.
        RepoError.of(e.code)?.let { return repo(ctx, it) }
        if (e.code == "file_too_large") {
            // MAX_LABEL is passed as a format argument, so this string resource must keep a
            // matching placeholder. The same applies to the TOO_LARGE case in repo.
            return ctx.getString(R.string.core_upload_too_large, UploadLimits.MAX_LABEL)
        }
        // Every error not matched by a specific code above ends here, including those whose code
        // is null.
        return ofKind(ctx, e)
    }

    /** Text by error kind; FORBIDDEN/BAD_REQUEST are resolved by the server code. */
    private fun ofKind(ctx: Context, e: ApiError): String = when (e.kind) {
        // The when has no else branch, so it must cover every ApiError.Kind constant, and adding a
        // kind forces a new branch here.
        ApiError.Kind.NOT_AVAILABLE   -> ctx.getString(R.string.core_err_not_available)
        ApiError.Kind.UNAUTHORIZED    -> ctx.getString(R.string.core_err_session_expired)
        ApiError.Kind.NOT_WHITELISTED -> ctx.getString(R.string.core_err_not_invited)
        ApiError.Kind.NETWORK         -> ctx.getString(R.string.core_err_network)
        ApiError.Kind.RATE_LIMITED    -> ctx.getString(R.string.core_err_rate_limited)
        ApiError.Kind.SERVER          -> ctx.getString(R.string.core_err_server)
        ApiError.Kind.NOT_FOUND       -> ctx.getString(R.string.core_err_not_found)
        // An unparseable response gets the same text as a SERVER failure.
        ApiError.Kind.PARSE           -> ctx.getString(R.string.core_err_server)
        // There is no dedicated text for this kind, so the generic fallback is used.
        ApiError.Kind.NOT_CONFIGURED  -> ctx.getString(R.string.core_err_generic)
        // These two kinds are told apart only by the server code. A null or unlisted code reaches
        // byCode's else branch and yields core_err_generic.
        ApiError.Kind.FORBIDDEN, ApiError.Kind.BAD_REQUEST -> byCode(ctx, e.code)
    }

    /** Readable message by the core's server code. Unknown -> fallback. */
    private fun byCode(ctx: Context, code: String?): String = when (code) {
        "account_suspended"           -> ctx.getString(R.string.core_err_suspended)
        "insufficient_payment"        -> ctx.getString(R.string.core_err_insufficient_payment)
        "payment_below_quote"         -> ctx.getString(R.string.core_order_payment_refused)
        "missing_payment"             -> ctx.getString(R.string.core_order_payment_refused)
        "invalid_transition"          -> ctx.getString(R.string.core_admin_invalid_transition)
        "not_admin"                   -> ctx.getString(R.string.core_admin_not_admin)
        "note_required"               -> ctx.getString(R.string.core_admin_fail_required)
        "repo_empty"                  -> ctx.getString(R.string.core_repo_err_empty)
        "invalid_repo_url"            -> ctx.getString(R.string.core_repo_url_no_repo)
        "invalid_source"              -> ctx.getString(R.string.core_repo_url_no_repo)
        "invalid_ref"                 -> ctx.getString(R.string.core_repo_url_bad_ref)
        "size_exceeds_limit"          -> ctx.getString(R.string.core_err_too_large)
        "rate_limited"                -> ctx.getString(R.string.core_err_rate_limited)
        "payment_not_verified"        -> ctx.getString(R.string.core_order_payment_refused)
        "payment_wallet_mismatch"     -> ctx.getString(R.string.core_order_payment_refused)
        "payer_mismatch"              -> ctx.getString(R.string.core_pay_payer_mismatch)
        "report_not_ready"            -> ctx.getString(R.string.core_admin_report_not_ready)
        "link_invalid"                -> ctx.getString(R.string.core_admin_link_invalid)
        "transaction_failed"          -> ctx.getString(R.string.core_err_transaction_failed)
        else -> ctx.getString(R.string.core_err_generic)
    }

    /** Repository problem: message explaining what to do, not "not available". */
    fun repo(ctx: Context, r: RepoError): String = when (r) {
        // The when is exhaustive over RepoError with no else branch, so every constant needs its
        // own text.
        RepoError.NOT_FOUND        -> ctx.getString(R.string.core_repo_err_not_found)
        RepoError.PRIVATE_OR_MISSING -> ctx.getString(R.string.core_repo_err_private)
        RepoError.TOO_LARGE        -> ctx.getString(R.string.core_repo_err_too_large,
            UploadLimits.MAX_LABEL)
        RepoError.TOO_LARGE_USE_ZIP -> ctx.getString(R.string.core_repo_err_use_zip)
        // The literal name .nacodex-verify is inserted into the resource's format placeholder
        // rather than being written into the translation itself.
        RepoError.NOT_VERIFIED     -> ctx.getString(R.string.core_repo_err_not_verified,
            ".nacodex-verify")
        RepoError.GITHUB_UNAVAILABLE -> ctx.getString(R.string.core_repo_err_github)
    }

    /** GitHub link validation: what exactly is wrong (the user is corrected). */
    fun repoUrl(ctx: Context, p: GitHubUrl.Problem): String = ctx.getString(
        when (p) {
            // The when selects a resource id and getString runs once on it. NO_REPO and BAD_REF
            // reuse the same texts that byCode gives for invalid_repo_url/invalid_source and
            // invalid_ref.
            GitHubUrl.Problem.EMPTY      -> R.string.core_repo_url_empty
            GitHubUrl.Problem.NOT_A_LINK -> R.string.core_repo_url_not_link
            GitHubUrl.Problem.NOT_GITHUB -> R.string.core_repo_url_not_github
            GitHubUrl.Problem.NO_REPO    -> R.string.core_repo_url_no_repo
            GitHubUrl.Problem.BAD_OWNER  -> R.string.core_repo_url_bad_owner
            GitHubUrl.Problem.BAD_NAME   -> R.string.core_repo_url_bad_name
            GitHubUrl.Problem.BAD_REF    -> R.string.core_repo_url_bad_ref
        })

    /** Sign-in failure reason -> text (an honest wallet message is not an "unknown error"). */
    fun auth(ctx: Context, r: NxAuth.Reason): String = ctx.getString(
        when (r) {
            // NETWORK, NOT_WHITELISTED and NOT_AVAILABLE reuse the core texts from ofKind, and
            // only UNKNOWN falls to the generic text.
            NxAuth.Reason.NO_WALLET      -> R.string.core_auth_no_wallet
            NxAuth.Reason.CANCELLED      -> R.string.core_auth_cancelled
            NxAuth.Reason.TIMEOUT        -> R.string.core_auth_timeout
            NxAuth.Reason.NETWORK        -> R.string.core_err_network
            NxAuth.Reason.NOT_WHITELISTED -> R.string.core_err_not_invited
            NxAuth.Reason.REJECTED       -> R.string.core_auth_rejected
            NxAuth.Reason.NOT_AVAILABLE  -> R.string.core_err_not_available
            NxAuth.Reason.BUSY           -> R.string.core_auth_busy
            NxAuth.Reason.UNKNOWN        -> R.string.core_err_generic
        })

    /**
     * Payment failure -> user text by the business code rather than by the transport
     * `ApiError.Kind` (like in [of]). Only a NOT_AVAILABLE/NETWORK `error` goes through [of],
     * since that is not payment-specific. Unknown code -> `core_err_generic`.
     */
    fun pay(ctx: Context, code: String, error: ApiError? = null): String {
        // Only these two kinds short-circuit, and any other kind is ignored in favour of the code.
        // For example, code insufficient_funds with a SERVER error gives
        // core_pay_insufficient_funds, while with a NETWORK error `of` decides. There, e.code is
        // still checked first against order_not_found, RepoError and file_too_large.
        if (error != null && (error.kind == ApiError.Kind.NOT_AVAILABLE || error.kind == ApiError.Kind.NETWORK)) {
            return of(ctx, error)
        }
        // Several codes share a text: cancelled and timeout, session_expired and not_signed_in,
        // network and rpc_error. Codes also found in byCode, such as insufficient_payment,
        // payer_mismatch and transaction_failed, map to the same resources there.
        return when (code) {
            "no_token_account" -> ctx.getString(R.string.core_pay_no_token_account)
            "insufficient_funds" -> ctx.getString(R.string.core_pay_insufficient_funds)
            "price_changed" -> ctx.getString(R.string.chk_price_updated)
            "insufficient_payment" -> ctx.getString(R.string.core_err_insufficient_payment)
            "fee_shortfall" -> ctx.getString(R.string.chk_fee_shortfall)
            "payer_mismatch" -> ctx.getString(R.string.core_pay_payer_mismatch)
            "receiver_account_missing", "receiver_not_configured" ->
                ctx.getString(R.string.core_pay_receiver_missing)
            "payments_disabled" -> ctx.getString(R.string.core_payments_disabled)
            "not_sent" -> ctx.getString(R.string.core_pay_not_sent)
            "session_expired", "not_signed_in" -> ctx.getString(R.string.core_err_session_expired)
            "broadcast_refused" -> ctx.getString(R.string.core_pay_broadcast_refused)
            "transaction_failed" -> ctx.getString(R.string.core_err_transaction_failed)
            "cancelled", "timeout" -> ctx.getString(R.string.core_pay_cancelled)
            "wallet_not_installed" -> ctx.getString(R.string.core_auth_no_wallet)
            "network", "rpc_error" -> ctx.getString(R.string.core_err_network)
            "quote_failed" -> ctx.getString(R.string.core_err_pricing_unavailable)
            else -> ctx.getString(R.string.core_err_generic)
        }
    }

    /**
     * Refused payment: always the `core_pay_refused_kept` line, preceded by the
     * `core_pay_refused_low` line when the code is `insufficient_payment`.
     */
    fun payRefused(ctx: Context, code: String): String {
        // Read unconditionally because both branches end with this line.
        val kept = ctx.getString(R.string.core_pay_refused_kept)
        return if (code == "insufficient_payment") {
            // The low-payment line comes first, joined by a newline. For example,
            // insufficient_payment gives two lines, while missing_payment gives only the kept
            // line.
            ctx.getString(R.string.core_pay_refused_low) + "\n" + kept
        } else {
            kept
        }
    }
}
