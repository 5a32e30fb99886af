/*
 * Keeps per-account marks in the nx_notify preferences under a scope prefix and turns every change
 * between those marks and the server's current data into an inbox entry and, where allowed, a
 * system notification. start only prepares channels, the periodic worker and the push seam.
 * runCheck serialises every check behind one mutex, so checks never overlap, and ticks after each
 * one. check stages all mark writes in a single editor that is applied near its end, then hands
 * the collected events to deliver. The volatile last* lists and latest keep the newest results for
 * readers, and resetMarks clears both the marks and those lists.
 */
package help.nacodex.app.notify

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import help.nacodex.app.R
import help.nacodex.app.auth.SessionStore
import help.nacodex.app.data.AdminContribution
import help.nacodex.app.data.ContributionStatus
import help.nacodex.app.data.DisplayStatus
import help.nacodex.app.data.InboxStore
import help.nacodex.app.data.NotificationItem
import help.nacodex.app.data.NotificationKind
import help.nacodex.app.data.Order
import help.nacodex.app.data.RunState
import help.nacodex.app.core.NxPrefs
import help.nacodex.app.flow.AdminState
import help.nacodex.app.net.ApiResult
import help.nacodex.app.net.Gateways
import help.nacodex.app.ui.Fmt
import help.nacodex.app.update.NxUpdate

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * Status notifications. [runCheck] (from [NxTicker], [NxPollWorker], [NxChainWorker] and screens) diffs
 * orders, contributions, reward events, admin items and the app update against marks kept per account,
 * adds inbox items, posts notifications and emits [ticks]. The first check for an account only seeds
 * the marks, so signing in never floods the shade.
 */
object NxNotify {
    private const val TAG = "NxNotify"
    /**
     * Every key in this file is prefixed by the account scope plus "|", for example
     * "live|w1|o:42", so accounts and modes never share marks.
     */
    private const val PREFS = "nx_notify"
    /**
     * Written as "1" only by a check that read orders; while it is absent, each check writes marks
     * but delivers nothing.
     */
    private const val K_SEEDED = "seeded"
    /**
     * ISO-8601 instant of the newest reward event seen, passed to rewardEvents as its cursor;
     * absent or unparseable means from the beginning.
     */
    private const val K_RW_SINCE = "rw_since"
    /**
     * Unique work name; with the KEEP policy, repeated start calls leave an already scheduled poll
     * in place.
     */
    private const val POLL_WORK = "nx_poll"
    /** MainActivity.EXTRA_INBOX_ITEM: the inbox item a notification opens. */
    private const val EXTRA_INBOX_ITEM = "help.nacodex.app.INBOX_ITEM"

    /**
     * CH_ADMIN is created in start only for cached admins, and otherwise lazily by deliver before
     * the first admin post.
     */
    const val CH_AUDIT = "audit"
    const val CH_CONTRIB = "contrib"
    const val CH_ACCOUNT = "account"
    const val CH_ADMIN = "admin"

    /**
     * Without this lock, two checks could read the same stored mark before either applies its
     * edits, and the same change would be delivered twice.
     */
    private val mutex = Mutex()
    /**
     * A buffer of one with DROP_OLDEST lets tryEmit succeed without suspending, so a slow
     * collector sees only the newest time.
     */
    private val tickFlow = MutableSharedFlow<Long>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /** One emission (the time) after every check. */
    val ticks: SharedFlow<Long> = tickFlow.asSharedFlow()

    /**
     * The last snapshot built, including the signed-out one; runCheck returns it again when a
     * check throws, and it is null before the first check or after resetMarks.
     */
    @Volatile var latest: PollChain.Snapshot? = null
    /**
     * Set only when the orders request returns Ok, so a failed request keeps the previous list for
     * openCount.
     */
    @Volatile var lastOrders: List<Order>? = null
    @Volatile var lastAdmin: List<Order>? = null
    @Volatile var lastAdminContributions: List<AdminContribution>? = null
    /** The id shown on screen right now; its events land in the inbox already read and are not posted. */
    @Volatile var onScreenTarget: String = ""
    /**
     * start calls register on whichever seam is set at that moment.
     */
    var fcm: FcmSeam = NoFcm

    /** Channels and the periodic worker; no network. */
    fun start(ctx: Context) {
        // The application context keeps channel creation and scheduling independent of the calling
        // screen's lifetime.
        val app = ctx.applicationContext
        channel(app, CH_AUDIT, R.string.core_channel_audit, R.string.core_channel_audit_desc)
        channel(app, CH_CONTRIB, R.string.core_channel_contrib, R.string.core_channel_contrib_desc)
        channel(app, CH_ACCOUNT, R.string.core_channel_account, R.string.core_channel_account_desc)
        if (AdminState.cached(app)) ensureAdminChannel(app)
        // A scheduling failure is only logged; channels are already created and the push seam
        // still registers.
        try {
            // Fifteen minutes is the shortest interval WorkManager accepts for periodic work, and
            // the network constraint defers runs while offline.
            val req = PeriodicWorkRequestBuilder<NxPollWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(app).enqueueUniquePeriodicWork(POLL_WORK, ExistingPeriodicWorkPolicy.KEEP, req)
        } catch (e: Exception) { Log.w(TAG, "poll not scheduled: ${e.javaClass.simpleName}") }
        fcm.register(app) {}
    }

    fun ensureAdminChannel(ctx: Context) =
        channel(ctx.applicationContext, CH_ADMIN, R.string.core_channel_admin, R.string.core_channel_admin_desc)

    private fun channel(app: Context, id: String, name: Int, desc: Int) {
        NotificationManagerCompat.from(app).createNotificationChannel(
            NotificationChannelCompat.Builder(id, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(app.getString(name)).setDescription(app.getString(desc)).build())
    }

    /** One check; never throws (except cancellation). A failed check answers the previous snapshot. */
    suspend fun runCheck(ctx: Context, reason: String): PollChain.Snapshot? = mutex.withLock {
        // A failure leaves the marks unapplied, because apply runs only at the end of check, so
        // the same changes are seen again on the next check.
        val snap = try {
            check(ctx.applicationContext)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "$reason check failed: ${e.javaClass.simpleName}")
            latest
        }
        // Emitted after failures too, and while the lock is still held.
        tickFlow.tryEmit(System.currentTimeMillis())
        snap
    }

    /** Forget an account's marks (sign-out), and the last lists shown. */
    fun resetMarks(ctx: Context, devMode: Boolean, wallet: String) {
        // The trailing "|" on the prefix keeps account "ab" from also removing the marks of
        // account "abc"; the in-memory lists are cleared whichever account is reset.
        val prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val scope = scope(devMode, wallet) + "|"
        val edit = prefs.edit()
        prefs.all.keys.filter { it.startsWith(scope) }.forEach { edit.remove(it) }
        edit.apply()
        latest = null; lastOrders = null; lastAdmin = null; lastAdminContributions = null
    }

    /**
     * For example devMode true and wallet "w1" give "demo|w1".
     */
    private fun scope(devMode: Boolean, wallet: String) = "${if (devMode) "demo" else "live"}|$wallet"

    /**
     * state goes into the inbox item id, and on is the user's toggle for this category, which only
     * decides whether a notification is posted.
     */
    private class Event(
        val kind: NotificationKind, val targetId: String, val state: String,
        val title: String, val body: String, val link: Uri, val on: Boolean,
    )

    private suspend fun check(app: Context): PollChain.Snapshot {
        val now = System.currentTimeMillis()
        /**
         * Signed out: the cached lists are dropped and the snapshot reports no session with zero
         * open and zero queued.
         */
        val s = SessionStore.current(app)
        if (s == null) {
            lastOrders = null; lastAdmin = null; lastAdminContributions = null
            return PollChain.Snapshot(false, 0, 0, now).also { latest = it }
        }
        val gw = Gateways.current(app)
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val scope = scope(s.devMode, s.wallet) + "|"
        /**
         * One editor for the whole check; nothing written through setMark is persisted until
         * marks.apply.
         */
        val marks = prefs.edit()
        /**
         * Reads only committed values, so pending edits made by setMark in this same check are not
         * visible here.
         */
        fun mark(key: String): String? = prefs.getString(scope + key, null)
        /**
         * Returns the previous value, which is null the first time an id is seen, while staging
         * the new one.
         */
        fun setMark(key: String, v: String): String? = mark(key).also { marks.putString(scope + key, v) }
        val events = mutableListOf<Event>()

        // 1. orders, by display status
        val orders = (gw.orders() as? ApiResult.Ok)?.value
        /**
         * When the request is not Ok, the order marks and lastOrders stay untouched.
         */
        if (orders != null) {
            lastOrders = orders
            val on = NxPrefs.notifyAudit(app)
            for (o in orders) {
                val wire = o.display.wire
                // For example, a stored "paid" and a current "received" differ, so an event is
                // built; a first-seen order (mark null) also yields one.
                if (setMark("o:${o.id}", wire) != wire) orderEvent(app, o, on)?.let(events::add)
            }
        }

        // 2. own contributions (the route may be unavailable)
        (gw.myContributions() as? ApiResult.Ok)?.value?.let { list ->
            val on = NxPrefs.notifyContrib(app)
            for (c in list) {
                val prev = setMark("c:${c.id}", c.status.wire)
                // The mark is updated before this skip, so an unchanged status costs only a
                // rewrite of the same value.
                if (prev == c.status.wire) continue
                val res = when {
                    // Only a contribution seen for the first time that has audit findings gets the
                    // discovery text; later changes fall through to the status branches.
                    prev == null && c.isAuditFindings ->
                        Triple(NotificationKind.CONTRIBUTION_STATUS, R.string.core_ntf_disc_title, R.string.core_ntf_disc_body)
                    c.status == ContributionStatus.APPROVED ->
                        Triple(NotificationKind.CONTRIBUTION_ACCEPTED, R.string.core_ntf_contrib_accepted_title, R.string.core_ntf_contrib_accepted_body)
                    c.status == ContributionStatus.REJECTED || c.status == ContributionStatus.WITHDRAWN ->
                        Triple(NotificationKind.CONTRIBUTION_NOT_ACCEPTED, R.string.core_ntf_contrib_rejected_title, R.string.core_ntf_contrib_rejected_body)
                    c.status == ContributionStatus.EVALUATED || c.status == ContributionStatus.OPERATOR_REVIEW ->
                        Triple(NotificationKind.CONTRIBUTION_STATUS, R.string.core_ntf_contrib_review_title, R.string.core_ntf_contrib_review_body)
                    else -> null
                } ?: continue
                // A status with no matching branch produced no event above, but its new mark was
                // still staged.
                events += Event(res.first, c.id, c.status.wire, app.getString(res.second),
                    app.getString(res.third, c.title), DeepLinks.contribution(c.id), on)
            }
        }

        // 3. reward events since the last one seen, oldest first
        val since = mark(K_RW_SINCE) ?: ""
        /**
         * Any parse failure falls back to 0, which lets every returned event count as fresh.
         */
        val sinceMs = try { if (since.isEmpty()) 0L else Instant.parse(since).toEpochMilli() } catch (e: Exception) { 0L }
        (gw.rewardEvents(since) as? ApiResult.Ok)?.value?.let { list ->
            val on = NxPrefs.notifyRewards(app)
            // Filtered locally as well as by the cursor, then delivered oldest first.
            val fresh = list.filter { it.atMs > sinceMs }.sortedWith(NxNotifyRewardsByTime())
            for (e in fresh) {
                events += Event(NotificationKind.REWARD, e.id, "", app.getString(R.string.rw_ntf_title, Fmt.nacodex(e.amountNx)),
                    e.note.ifBlank { e.kind }, DeepLinks.rewards(e.id), on)
            }
            // The cursor advances to the newest fresh event even when the rewards toggle is off;
            // events at 1000 and 2000 ms leave Instant.ofEpochMilli(2000).
            fresh.lastOrNull()?.let { marks.putString(scope + K_RW_SINCE, Instant.ofEpochMilli(it.atMs).toString()) }
        }

        // 4. admin queue and contributions
        var adminQueue = 0
        if (AdminState.cached(app)) {
            (gw.adminOrders(listOf("received", "processing")) as? ApiResult.Ok)?.value?.let { list ->
                lastAdmin = list
                adminQueue += list.size
                val added = mutableListOf<Order>()
                for (o in list) {
                    val run = o.run
                    // Combines the run state and its exit value with "|" between them, with an
                    // empty exit when it is null; an order without a run gets "".
                    val state = if (run == null) "" else "${run.state}|${run.exit ?: ""}"
                    val prev = setMark("a:${o.id}", state)
                    // Orders seen for the first time get no per-order event and are gathered for
                    // one combined notice below.
                    if (prev == null) { added += o; continue }
                    // Unchanged states and orders without a run yield nothing, although their
                    // marks are staged.
                    if (prev == state || run == null) continue
                    val res = when {
                        // readyToDeliver is checked first, so it wins over FAILED or FINISHED.
                        run.readyToDeliver -> R.string.core_ntf_admin_run_ready_title to R.string.core_ntf_admin_run_ready_body
                        run.state == RunState.FAILED || run.state == RunState.FINISHED ->
                            R.string.core_ntf_admin_run_failed_title to R.string.core_ntf_admin_run_failed_body
                        else -> null
                    } ?: continue
                    events += Event(NotificationKind.ADMIN_RUN_DONE, o.id, state, app.getString(res.first),
                        app.getString(res.second, o.id), DeepLinks.adminOrder(o.id), true)
                }
                // All new orders become one event keyed by the newest one; with three new orders
                // the body receives 3 and the link opens the queue instead of that single order.
                added.maxByOrNull { it.submittedAtMs ?: it.updatedAtMs }?.let { newest ->
                    events += Event(NotificationKind.ADMIN_NEW_ORDER, newest.id, "new", app.getString(R.string.core_ntf_admin_new_title),
                        app.getString(R.string.core_ntf_admin_new_body, added.size),
                        if (added.size > 1) DeepLinks.adminQueue(newest.id) else DeepLinks.adminOrder(newest.id), true)
                }
            }
            (gw.adminContributions() as? ApiResult.Ok)?.value?.let { list ->
                lastAdminContributions = list
                // Only pending contributions count toward the admin queue figure.
                adminQueue += list.count { it.contribution.status == ContributionStatus.PENDING }
            }
            (gw.adminContributions(recentHours = AdminContributionEvents.RECENT_HOURS) as? ApiResult.Ok)?.value?.forEach { ac ->
                val id = ac.contribution.id
                val next = AdminContributionEvents.mark(ac)
                // The previous mark, the item and the user's own wallet decide the event; null
                // skips this contribution, with its new mark still staged.
                val ev = AdminContributionEvents.event(setMark("ac:$id", next), ac, ownWallet = s.wallet) ?: return@forEach
                val res = when (ev) {
                    AdminContributionEvents.Event.NEW -> R.string.core_ntf_admin_contrib_title to R.string.core_ntf_admin_contrib_body
                    AdminContributionEvents.Event.HELD -> R.string.core_ntf_admin_contrib_held_title to R.string.core_ntf_admin_contrib_held_body
                    // Any decided status other than APPROVED uses the rejected strings.
                    AdminContributionEvents.Event.DECIDED -> if (ac.contribution.status == ContributionStatus.APPROVED)
                        R.string.core_ntf_admin_contrib_accepted_title to R.string.core_ntf_admin_contrib_accepted_body
                    else R.string.core_ntf_admin_contrib_rejected_title to R.string.core_ntf_admin_contrib_rejected_body
                }
                events += Event(if (ev == AdminContributionEvents.Event.NEW) NotificationKind.ADMIN_NEW_CONTRIBUTION
                    else NotificationKind.ADMIN_CONTRIBUTION_UPDATE, id, next, app.getString(res.first),
                    app.getString(res.second, ac.contribution.title), DeepLinks.adminContribution(id), true)
            }
        }

        /**
         * Read from committed prefs before K_SEEDED is staged, so the check that seeds still
         * counts as seeding; the update check is skipped too, leaving claimNotice unclaimed.
         */
        val seeding = prefs.getString(scope + K_SEEDED, null) == null
        // 5. the app update (self-throttled); DeepLinks has no update host, and the rewards link opens
        //    the same Profile tab where the update is offered
        if (!seeding) NxUpdate.newer(NxUpdate.check(app))?.takeIf { NxUpdate.claimNotice(app, it) }?.let { r ->
            events += Event(NotificationKind.APP_UPDATE, r.code.toString(), "", app.getString(R.string.upd_ntf_title, r.name),
                app.getString(R.string.upd_ntf_body), DeepLinks.rewards("latest"), true)
        }
        // the first check for an account (that read its orders) only seeds the marks
        if (orders != null) marks.putString(scope + K_SEEDED, "1")
        /**
         * If orders were not readable, the account stays unseeded, and the next check writes marks
         * again without delivering.
         */
        marks.apply()
        /**
         * Events gathered during a seeding check are discarded, though their marks are already
         * saved.
         */
        if (!seeding) events.forEach { deliver(app, it, now) }

        /**
         * openCount uses the previous order list when this check's orders request failed.
         */
        return PollChain.Snapshot(true, PollChain.openCount(lastOrders ?: emptyList()), adminQueue, now).also { latest = it }
    }

    private fun orderEvent(app: Context, o: Order, on: Boolean): Event? {
        // The when covers every DisplayStatus listed, so each order change maps to exactly one
        // kind and string pair.
        val (kind, title, body) = when (o.display) {
            DisplayStatus.PAID, DisplayStatus.AWAITING_CODE ->
                Triple(NotificationKind.AUDIT_STATUS, R.string.core_ntf_payment_title, R.string.core_ntf_payment_body)
            DisplayStatus.RECEIVED ->
                Triple(NotificationKind.CODE_RECEIVED, R.string.core_ntf_code_received_title, R.string.core_ntf_code_received_body)
            DisplayStatus.QUEUED, DisplayStatus.RUNNING, DisplayStatus.REVIEW ->
                Triple(NotificationKind.AUDIT_STATUS, R.string.core_ntf_audit_running_title, R.string.core_ntf_audit_running_body)
            // A missing score selects the no-score body; 0 is still passed as the format argument.
            DisplayStatus.DELIVERED -> Triple(NotificationKind.AUDIT_DELIVERED, R.string.core_ntf_audit_delivered_title,
                if (o.complianceScore == null) R.string.core_ntf_audit_delivered_body_noscore else R.string.core_ntf_audit_delivered_body)
            DisplayStatus.FAILED ->
                Triple(NotificationKind.AUDIT_FAILED, R.string.core_ntf_audit_failed_title, R.string.core_ntf_audit_failed_body)
            DisplayStatus.REFUNDED ->
                Triple(NotificationKind.AUDIT_REFUNDED, R.string.core_ntf_audit_refunded_title, R.string.core_ntf_audit_refunded_body)
        }
        // The body is formatted with the order id and the score, or 0.
        return Event(kind, o.id, o.display.wire, app.getString(title),
            app.getString(body, o.id, o.complianceScore ?: 0), DeepLinks.order(o.id), on)
    }

    /**
     * Kinds not listed here post on the audit channel.
     */
    private fun channelOf(kind: NotificationKind): String = when (kind) {
        NotificationKind.CONTRIBUTION_ACCEPTED, NotificationKind.CONTRIBUTION_NOT_ACCEPTED,
        NotificationKind.CONTRIBUTION_STATUS -> CH_CONTRIB
        NotificationKind.REWARD, NotificationKind.APP_UPDATE, NotificationKind.ACCOUNT -> CH_ACCOUNT
        NotificationKind.ADMIN_NEW_ORDER, NotificationKind.ADMIN_RUN_DONE, NotificationKind.ADMIN_NEW_CONTRIBUTION,
        NotificationKind.ADMIN_CONTRIBUTION_UPDATE -> CH_ADMIN
        else -> CH_AUDIT
    }

    /** Inbox item always; a posted notification unless the target is on screen or the toggle is off. */
    private fun deliver(app: Context, e: Event, now: Long) {
        // The item is always stored; it is marked read when its target is the one on screen.
        val shown = e.targetId == onScreenTarget
        // The id joins kind, target and state, so a repeat of the same transition reuses the same
        // id.
        val item = NotificationItem("${e.kind}:${e.targetId}:${e.state}", e.kind, e.title, e.body, e.targetId, now, shown)
        InboxStore.add(app, item)
        val nm = NotificationManagerCompat.from(app)
        // Nothing is posted for an on-screen target, a disabled toggle, or notifications that are
        // off system-wide.
        if (shown || !e.on || !nm.areNotificationsEnabled()) return
        val channel = channelOf(e.kind)
        // Needed because non-admins on a cached check never created this channel in start.
        if (channel == CH_ADMIN) ensureAdminChannel(app)
        // our own deep link, opened by MainActivity
        val open = Intent(Intent.ACTION_VIEW, e.link).setPackage(app.packageName).putExtra(EXTRA_INBOX_ITEM, item.id)
        // With VISIBILITY_PRIVATE, a locked screen shows this generic version instead of the title
        // and body.
        val public = NotificationCompat.Builder(app, channel).setSmallIcon(R.drawable.ic_stat_nacodex)
            .setContentTitle(app.getString(R.string.core_ntf_public_text)).build()
        // The id's hash serves as the PendingIntent request code, and with FLAG_UPDATE_CURRENT one
        // item's intent keeps its newest extras.
        val n = NotificationCompat.Builder(app, channel)
            .setSmallIcon(R.drawable.ic_stat_nacodex)
            .setContentTitle(e.title).setContentText(e.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(e.body))
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setPublicVersion(public)
            .setContentIntent(PendingIntent.getActivity(app, item.id.hashCode(), open,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .build()
        // The same hash is the notification id, so reposting an item replaces it; a missing
        // permission is only logged.
        try { nm.notify(item.id.hashCode(), n) } catch (x: SecurityException) { Log.w(TAG, "not posted: no permission") }
    }
}
