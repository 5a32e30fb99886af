/*
 * Declares the app's calls to the service as suspend functions, grouped into status and pricing,
 * wallet auth, orders, crowd contributions, GitHub and rewards, and admin actions. Each call
 * returns an ApiResult over a model from the data package, and calls that change nothing return
 * ApiResult<Unit>. Parameters with defaults (null discount codes and cursors, an empty status
 * list, zero hours, a no-op progress callback) let callers leave them out. The auth calls and
 * rewardEvents also declare checked exceptions, so a caller can see a thrown exception as well as
 * an ApiResult.
 */
package help.nacodex.app.net

import help.nacodex.app.data.AdminContribution
import help.nacodex.app.data.AdminContributionDetail
import help.nacodex.app.data.AdminHistoryContribution
import help.nacodex.app.data.AdminHistoryOrder
import help.nacodex.app.data.AdminPage
import help.nacodex.app.data.AdminReward
import help.nacodex.app.data.AdminSignin
import help.nacodex.app.data.AdminUserRow
import help.nacodex.app.data.AuditResult
import help.nacodex.app.data.AutopilotStatus
import help.nacodex.app.data.Contribution
import help.nacodex.app.data.ContributionDraft
import help.nacodex.app.data.ContributionReceipt
import help.nacodex.app.data.GithubConfirmed
import help.nacodex.app.data.GithubConnect
import help.nacodex.app.data.GithubStatus
import help.nacodex.app.data.IndexStats
import help.nacodex.app.data.NacodexRewards
import help.nacodex.app.data.Order
import help.nacodex.app.data.PayCurrency
import help.nacodex.app.data.PaymentTerms
import help.nacodex.app.data.PaymentVerify
import help.nacodex.app.data.PricingMatrix
import help.nacodex.app.data.Quote
import help.nacodex.app.data.QuoteRequest
import help.nacodex.app.data.RepoQuote
import help.nacodex.app.data.RepoVerify
import help.nacodex.app.data.RevokeResult
import help.nacodex.app.data.RewardEvent
import help.nacodex.app.data.SubmitReceipt

import java.io.UnsupportedEncodingException
import java.math.BigInteger

import org.json.JSONException

/**
 * The app's calls to the service; each one returns an [ApiResult].
 */
interface ServiceGateway {

    // status / discovery ---------------------------------------------------
    suspend fun health(): ApiResult<Boolean>
    /**
     * Takes no discount code; discountQuote is the variant that applies one to the same
     * QuoteRequest.
     */
    suspend fun quote(request: QuoteRequest): ApiResult<Quote>
    /** The quote for [request] with the discount [code] applied. */
    suspend fun discountQuote(request: QuoteRequest, code: String): ApiResult<Quote>
    suspend fun pricingMatrix(): ApiResult<PricingMatrix>
    suspend fun paymentTerms(): ApiResult<PaymentTerms>
    /**
     * Takes the transaction signature, the currency and the QuoteRequest; discountCode defaults to
     * null, so a payment without a code can leave it out.
     */
    suspend fun verifyPayment(txSignature: String, currency: PayCurrency, request: QuoteRequest, discountCode: String? = null): ApiResult<PaymentVerify>
    /**
     * The ref is nullable and must be passed; selection defaults to null and privateRepo to false.
     */
    suspend fun repoQuote(url: String, ref: String?, selection: QuoteRequest? = null, privateRepo: Boolean = false): ApiResult<RepoQuote>
    suspend fun repoVerify(owner: String, name: String): ApiResult<RepoVerify>
    suspend fun indexStats(): ApiResult<IndexStats>

    // auth -----------------------------------------------------------------
    @Throws(JSONException::class)
    suspend fun authNonce(wallet: String): ApiResult<AuthChallenge>
    /**
     * Takes the wallet, the raw signature bytes and a nonce string; like authNonce it is declared
     * to throw JSONException.
     */
    @Throws(JSONException::class)
    suspend fun authVerify(wallet: String, signature: ByteArray, nonce: String): ApiResult<AuthGrant>

    // orders ---------------------------------------------------------------
    suspend fun orders(): ApiResult<List<Order>>
    suspend fun order(id: String): ApiResult<Order>
    suspend fun report(id: String): ApiResult<AuditResult>
    /**
     * onProgress gets the bytes sent and the total as Longs; the default is a lambda that does
     * nothing, so callers that show no progress can leave it out.
     */
    suspend fun submitOrder(submission: OrderSubmission, onProgress: (sent: Long, total: Long) -> Unit = { _, _ -> }): ApiResult<SubmitReceipt>

    // crowd contributions --------------------------------------------------
    suspend fun myContributions(): ApiResult<List<Contribution>>
    suspend fun contribution(id: String): ApiResult<Contribution>
    suspend fun submitContribution(draft: ContributionDraft): ApiResult<ContributionReceipt>

    // GitHub ---------------------------------------------------------------
    suspend fun githubStatus(): ApiResult<GithubStatus>
    suspend fun githubConnect(): ApiResult<GithubConnect>
    /**
     * githubConfirm and githubCancel both take the same pending string; cancel returns Unit, while
     * confirm returns a GithubConfirmed.
     */
    suspend fun githubConfirm(pending: String): ApiResult<GithubConfirmed>
    suspend fun githubCancel(pending: String): ApiResult<Unit>
    suspend fun githubDisconnect(): ApiResult<Unit>
    suspend fun rewards(): ApiResult<NacodexRewards>

    /** Reward events since [sinceIso]. */
    @Throws(UnsupportedEncodingException::class)
    suspend fun rewardEvents(sinceIso: String?): ApiResult<List<RewardEvent>>

    // admin ----------------------------------------------------------------
    suspend fun adminMe(): ApiResult<Boolean>
    suspend fun adminOrders(statuses: List<String>): ApiResult<List<Order>>
    suspend fun adminOrder(id: String): ApiResult<Order>
    suspend fun adminDownloadLink(id: String): ApiResult<String>
    suspend fun adminDeliver(id: String): ApiResult<Order>
    suspend fun adminRunOrder(id: String, account: String): ApiResult<Order>
    suspend fun adminSetStatus(id: String, status: String, note: String): ApiResult<Order>
    /**
     * With the defaults (an empty status list and zero recent hours), the call sends neither
     * filter value.
     */
    suspend fun adminContributions(statuses: List<String> = emptyList(), recentHours: Int = 0): ApiResult<List<AdminContribution>>
    suspend fun adminContribution(id: String): ApiResult<AdminContributionDetail>
    suspend fun adminRunContribution(id: String, account: String): ApiResult<AdminContributionDetail>
    suspend fun adminAcceptContribution(id: String, score: Int, summary: String): ApiResult<AdminContributionDetail>
    suspend fun adminRejectContribution(id: String, reason: String, participation: Boolean): ApiResult<AdminContributionDetail>
    /**
     * Unlike the accept and reject calls, revoke returns a RevokeResult rather than the
     * contribution detail, and it takes an explicit confirm flag.
     */
    suspend fun adminRevokeContribution(id: String, note: String, confirm: Boolean): ApiResult<RevokeResult>
    /**
     * before is a nullable String cursor that defaults to null; the next two calls use the same
     * shape, and each returns an AdminPage.
     */
    suspend fun adminHistoryOrders(before: String? = null): ApiResult<AdminPage<AdminHistoryOrder>>
    suspend fun adminHistoryContributions(before: String? = null): ApiResult<AdminPage<AdminHistoryContribution>>
    suspend fun adminUsers(before: String? = null): ApiResult<AdminPage<AdminUserRow>>
    suspend fun adminRewards(wallet: String): ApiResult<List<AdminReward>>
    suspend fun adminUserSignins(wallet: String): ApiResult<List<AdminSignin>>
    /**
     * amountNx is a BigInteger, so a correction is not bound by the range of Long.
     */
    suspend fun adminCorrectReward(rewardId: String, amountNx: BigInteger, note: String): ApiResult<Unit>
    suspend fun adminAutopilot(): ApiResult<AutopilotStatus>
    /**
     * Returns an AutopilotStatus, the same type as adminAutopilot, with the pause flag for the
     * given kind string.
     */
    suspend fun adminAutopilotPause(kind: String, paused: Boolean): ApiResult<AutopilotStatus>
}
