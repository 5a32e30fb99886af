/*
 * Runs wallet sign-in as a single suspend call. It fetches a server nonce for the wallet address,
 * has the wallet sign it, then verifies the signature with the server and stores the resulting
 * session. The wallet is reached either over a linked WalletLink session or through a Mobile
 * Wallet Adapter transaction. Both paths produce a Signed value that feeds one shared verify step.
 * An atomic flag allows only one sign-in at a time, and every exception is turned into an Outcome
 * rather than thrown, except cancellation.
 */
package help.nacodex.app.auth

import android.content.Context
import android.util.Log

import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import com.solana.mobilewalletadapter.clientlib.TransactionResult

import help.nacodex.app.core.Base58
import help.nacodex.app.data.InboxStore
import help.nacodex.app.net.ApiError
import help.nacodex.app.net.ApiResult
import help.nacodex.app.net.Gateways
import help.nacodex.app.net.ServiceGateway
import help.nacodex.app.notify.NxNotify
import help.nacodex.app.notify.PollChain

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONException

/**
 * The device sign-in flow: request a server nonce, have the wallet sign it,
 * verify the signature with the server, then persist an [NxSession].
 *
 * This helper keeps no UI state: [signIn] reports [Step] through a callback
 * and returns a terminal [Outcome]. [signOut] clears the session and inbox.
 */
class NxAuth(context: Context) {

    /** UI-facing sign-in phase, reported as the flow advances. */
    enum class Step {
        /** Waiting on the wallet. */
        CONNECTING_WALLET,
        /** Fetching a server nonce + message. */
        REQUESTING_NONCE,
        /** Wallet is signing the server-provided message. */
        SIGNING_NONCE,
        /** Verifying the signature with the server. */
        VERIFYING
    }

    /**
     * Terminal result of signIn. Failed carries an ApiError when the server reported one, or when
     * the classification adds a detail code such as a wallet code or an exception class name.
     */
    sealed class Outcome {
        data class Success(val session: NxSession) : Outcome()
        data class Failed(val reason: Reason, val error: ApiError? = null) : Outcome()
    }

    enum class Reason {
        /** No compatible wallet installed / chosen. */
        NO_WALLET,
        /** User dismissed or rejected the wallet request. */
        CANCELLED,
        /** Wallet or network timed out. */
        TIMEOUT,
        /**
         * Network error that still persisted after all nonce or verify retries, as mapped by
         * reasonOf.
         */
        NETWORK,
        /** Signed, but the wallet is not whitelisted for sign-in. */
        NOT_WHITELISTED,
        /** Verification rejected by the server. */
        REJECTED,
        /** Backend unavailable. */
        NOT_AVAILABLE,
        /** A sign-in is already running. */
        BUSY,
        /**
         * Fallback for any error not matched elsewhere, including wallet errors that are not
         * rejections.
         */
        UNKNOWN
    }

    /**
     * Holds the application context, so the helper never keeps the caller's Activity alive.
     */
    private val appCtx = context.applicationContext
    /**
     * True while a signIn is running. Only the call that flipped it from false clears it, in the
     * finally block.
     */
    private val busy = AtomicBoolean(false)

    /**
     * Run the full sign-in. [sender] is the current Activity's sender (needed
     * for MWA intents); [onStep] is invoked as the phase changes. Concurrent
     * calls return [Reason.BUSY].
     */
    suspend fun signIn(
        sender: ActivityResultSender,
        onStep: (Step) -> Unit = {}
    ): Outcome {
        // This return sits outside the try, so a rejected concurrent call cannot reset the flag
        // owned by the running call.
        if (!busy.compareAndSet(false, true)) return Outcome.Failed(Reason.BUSY)
        return try {
            val service = Gateways.current(appCtx)
            if (!Wallets.isMwaAvailable(appCtx)) return Outcome.Failed(Reason.NO_WALLET)

            // A wallet linked via WalletLink signs over the shared session;
            // otherwise MWA opens the system wallet picker.
            val kind = WalletLink.kindOfPackage(Wallets.defaultPackage(appCtx))
            // A non-null kind means the default wallet package is known to WalletLink, so MWA and
            // its picker are skipped.
            val signed: Signed = if (kind != null) {
                linkSign(kind, service, onStep)
            } else {
                onStep(Step.CONNECTING_WALLET)
                // The two-minute limit covers the whole transaction, including nonce retries and
                // signing. Expiry yields null, which is reported as TIMEOUT.
                val connect = withTimeoutOrNull(120_000L) {
                    NxWallet.transact(sender) { result ->
                        val address = result.accounts.firstOrNull()?.publicKey?.let(Base58::encode)
                            ?: error("wallet_returned_no_address")

                        // The nonce is fetched inside the open wallet session, so the same
                        // connection can sign it without a second prompt.
                        onStep(Step.REQUESTING_NONCE)
                        var nonce = service.authNonce(address)
                        var attempt = 1
                        // Only NETWORK errors are retried, for at most VERIFY_ATTEMPTS calls in
                        // total. Any other error stops at once.
                        while (nonce is ApiResult.Err &&
                            nonce.error.kind == ApiError.Kind.NETWORK &&
                            attempt < VERIFY_ATTEMPTS) {
                            // Linear backoff. Attempts 1, 2 and 3 wait 750, 1500 and 2250 ms, for
                            // 4500 ms before the fourth and last try.
                            delay(VERIFY_RETRY_MS * attempt)
                            attempt++
                            nonce = service.authNonce(address)
                        }
                        // A server error is thrown as GatewayFailure so it leaves the lambda.
                        // failureOf later finds it in the cause chain.
                        val challenge = when (nonce) {
                            is ApiResult.Ok -> nonce.value
                            is ApiResult.Err -> throw GatewayFailure(nonce.error)
                        }

                        onStep(Step.SIGNING_NONCE)
                        // The bytes to sign come from the challenge together with the address, so
                        // the signature is tied to this wallet.
                        val signature = NxWallet.signMessage(result, challenge.bytesToSign(address))
                        Signed(address, challenge.nonce, signature)
                    }
                }
                when (connect) {
                    null -> return Outcome.Failed(Reason.TIMEOUT)
                    is TransactionResult.Success -> connect.payload
                    is TransactionResult.NoWalletFound -> return Outcome.Failed(Reason.NO_WALLET)
                    is TransactionResult.Failure -> return failureOf(connect.e)
                }
            }

            // Retry verify only on network errors, with a growing delay.
            onStep(Step.VERIFYING)
            // Reached by both signing paths. It sends the address, signature and nonce from
            // Signed.
            var verify = service.authVerify(signed.wallet, signed.signature, signed.nonce)
            var attempt = 1
            // Same retry rule as the nonce fetch: NETWORK errors only, 750 ms times the attempt
            // number between calls, four calls at most.
            while (verify is ApiResult.Err &&
                verify.error.kind == ApiError.Kind.NETWORK &&
                attempt < VERIFY_ATTEMPTS) {
                delay(VERIFY_RETRY_MS * attempt)
                verify = service.authVerify(signed.wallet, signed.signature, signed.nonce)
                attempt++
            }
            when (verify) {
                is ApiResult.Ok -> {
                    // The session is built only from the server reply plus the signing address.
                    // Sign-in here always produces a non-dev session.
                    val session = NxSession(
                        wallet = signed.wallet,
                        token = verify.value.token,
                        userId = verify.value.userId,
                        tier = verify.value.tier,
                        label = verify.value.label,
                        expiresAtMs = verify.value.expiresAtMs,
                        walletType = Wallets.sessionWalletType(appCtx),
                        devMode = false
                    )
                    // The session is saved before Success is returned, so the store already holds
                    // it when the caller reacts.
                    SessionStore.save(appCtx, session)
                    Outcome.Success(session)
                }
                is ApiResult.Err -> Outcome.Failed(reasonOf(verify.error), verify.error)
            }
        } catch (c: CancellationException) {
            // Cancellation must propagate to the caller's scope rather than become a Failed
            // outcome.
            throw c // structured-concurrency contract: never swallow cancellation
        } catch (t: Exception) {
            // Catches WalletLink exceptions, JSON errors, GatewayFailure and errors from the
            // wallet or gateway, and classifies them.
            failureOf(t)
        } finally {
            busy.set(false)
        }
    }

    /**
     * Sign-in over the shared Solana Mobile wallet session: connect to the
     * linked wallet of the given [kind], fetch a nonce (retrying on network
     * errors) and have the wallet sign it.
     */
    @Throws(WalletLink.NoAnswer::class, WalletLink.WalletError::class, JSONException::class)
    private suspend fun linkSign(kind: WalletLink.Kind, service: ServiceGateway, onStep: (Step) -> Unit): Signed {
        onStep(Step.CONNECTING_WALLET)
        // Waits up to two minutes for the linked wallet. It declares NoAnswer and WalletError,
        // which failureOf maps to TIMEOUT, CANCELLED or UNKNOWN.
        val link = WalletLink.connect(appCtx, kind, 120_000L)
        onStep(Step.REQUESTING_NONCE)
        // Nonce fetch with the same NETWORK-only linear backoff as the MWA path, here keyed on the
        // linked wallet's address.
        var nonce = service.authNonce(link.wallet)
        var attempt = 1
        while (nonce is ApiResult.Err &&
            nonce.error.kind == ApiError.Kind.NETWORK &&
            attempt < VERIFY_ATTEMPTS) {
            delay(VERIFY_RETRY_MS * attempt)
            attempt++
            nonce = service.authNonce(link.wallet)
        }
        val challenge = when (nonce) {
            is ApiResult.Ok -> nonce.value
            is ApiResult.Err -> throw GatewayFailure(nonce.error)
        }
        onStep(Step.SIGNING_NONCE)
        // Signing has its own two-minute limit, separate from the connect wait.
        val signature = WalletLink.signMessage(
            appCtx, link, challenge.bytesToSign(link.wallet), 120_000L
        )
        return Signed(link.wallet, challenge.nonce, signature)
    }

    /** Carries a server ApiError out as an exception. */
    internal class GatewayFailure(val error: ApiError) : Exception(error.code)

    /** Drop the session and everything derived from it. */
    fun signOut() {
        /**
         * The wallet is read before clearing, since clearing removes the current session. If there
         * is no live session, the last stored wallet is used.
         */
        val wasSubject = SessionStore.current(appCtx)?.wallet
            ?: SessionStore.lastWallet(appCtx, devMode = false)

        /**
         * Only non-dev session data is cleared, matching what signIn saves.
         */
        SessionStore.clear(appCtx, devMode = false)
        // Drop the shared wallet session too.
        WalletLink.forget(appCtx)
        InboxStore.clear(appCtx)
        // Drop this wallet's notification marks.
        if (wasSubject.isNotBlank()) NxNotify.resetMarks(appCtx, devMode = false, wallet = wasSubject)
        /**
         * Background polling is stopped last, after the session and inbox it depends on are gone.
         */
        PollChain.cancel(appCtx)
    }

    // ── error classification ──────────────────────────────────────────────

    private fun failureOf(t: Throwable): Outcome.Failed {
        // Map WalletLink failures onto sign-in reasons, keeping the raw code
        // as detail.
        when (t) {
            is WalletLink.NoAnswer -> return Outcome.Failed(Reason.TIMEOUT)
            is WalletLink.WalletError -> {
                // A wallet rejection counts as a user cancel. Other wallet errors keep their code
                // in the detail, for example "wallet_" followed by the code.
                if (t.rejected) return Outcome.Failed(Reason.CANCELLED)
                Log.w(TAG, "wallet link error ${t.code}: ${t.message}")
                return Outcome.Failed(Reason.UNKNOWN, ApiError(ApiError.Kind.NOT_CONFIGURED, detail = "wallet_${t.code}"))
            }
        }
        // Walk up to 8 levels of causes
        var cur: Throwable? = t
        // The condition hop++ < 8 lets the loop inspect t itself plus up to seven nested causes.
        var hop = 0
        while (cur != null && hop++ < 8) {
            when {
                // The first GatewayFailure or IOException found wins. An IOException is reported
                // as TIMEOUT, not NETWORK.
                cur is GatewayFailure -> return Outcome.Failed(reasonOf(cur.error), cur.error)
                cur is IOException -> return Outcome.Failed(Reason.TIMEOUT)
                else -> cur = cur.cause
            }
        }
        // The cancel check runs only after the cause walk has found no gateway or I/O error.
        if (NxWallet.isCancel(t)) return Outcome.Failed(Reason.CANCELLED)
        // Log and report only the exception class name.
        Log.w(TAG, "sign-in failed: ${t.javaClass.simpleName}")
        // Anything else becomes UNKNOWN, with the exception's simple class name as the detail.
        return Outcome.Failed(Reason.UNKNOWN, ApiError(ApiError.Kind.NOT_CONFIGURED, detail = t.javaClass.simpleName))
    }

    /**
     * Maps server error kinds onto sign-in reasons. For example, FORBIDDEN gives REJECTED, and any
     * kind not listed gives UNKNOWN.
     */
    private fun reasonOf(error: ApiError): Reason = when (error.kind) {
        ApiError.Kind.NOT_WHITELISTED -> Reason.NOT_WHITELISTED
        ApiError.Kind.NETWORK -> Reason.NETWORK
        ApiError.Kind.UNAUTHORIZED,
        ApiError.Kind.BAD_REQUEST,
        ApiError.Kind.FORBIDDEN -> Reason.REJECTED
        ApiError.Kind.NOT_AVAILABLE -> Reason.NOT_AVAILABLE
        else -> Reason.UNKNOWN
    }

    /**
     * The common output of both signing paths, carrying everything authVerify needs.
     */
    internal class Signed(val wallet: String, val nonce: String, val signature: ByteArray)

    companion object {
        private const val VERIFY_ATTEMPTS = 4
        private const val VERIFY_RETRY_MS = 750L
        private const val TAG = "NxAuth"
    }
}
