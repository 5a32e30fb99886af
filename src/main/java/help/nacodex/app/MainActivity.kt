/*
 * Routes every launch of the app to a real screen and then closes. targetOf turns an Intent into a
 * destination: a deep link wins, and otherwise a route extra is used only if it carries the token
 * from SharedUris. route then places that destination behind onboarding or the connect screen, or
 * stacks it above home. A shared stream is handed on with its read grant attached again by grant.
 * An audit share also resets AuditFlow and stores the zip before the scan screen opens.
 */
package help.nacodex.app

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import help.nacodex.app.auth.SessionStore
import help.nacodex.app.core.NxPrefs
import help.nacodex.app.data.InboxStore
import help.nacodex.app.flow.AuditFlow
import help.nacodex.app.flow.SharedUris
import help.nacodex.app.notify.DeepLinks
import help.nacodex.app.pay.OrderDraftStore
import help.nacodex.app.prep.PrepScan
import help.nacodex.app.screens.Nav

/**
 * The single entry for launcher taps, deep links and routed shares: it resolves a
 * destination from the incoming Intent, hands off to it and finishes. [EXTRA_ROUTE] is one
 * of the two fixed names below and is honoured only together with this process's route token.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen is installed before super.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // This Activity shows nothing itself: route once, then leave.
        route(intent)
        // Every branch of route starts an Activity, so finishing here always leaves a screen in
        // front.
        finish()
    }

    private fun route(i: Intent?) {
        // targetOf runs before the gating below. Its side effects, marking inbox items read and
        // resetting the audit, happen even when the user is then sent to onboarding or connect.
        val target = targetOf(i)
        val home = Nav.home(this)
        when {
            // Onboarding is checked before the session. A fresh install opened from a deep link
            // goes to onboarding with the link's Intent under NEXT. Both gated branches fall back
            // to home when there is no target.
            !NxPrefs.onboarded(this) ->
                startActivity(Nav.onboarding(this).putExtra(Nav.EXTRA_NEXT, target ?: home))
            SessionStore.current(this) == null ->
                startActivity(Nav.connect(this, target ?: home))
            target != null ->
                // Home is placed under the target so that Back from the target lands on it.
                startActivities(arrayOf(home, target))
            else ->
                startActivity(home)
        }
    }

    /**
     * Resolves a deep link or a routed share into the Intent to launch, or null when there
     * is none. A deep link marks its inbox item ([EXTRA_INBOX_ITEM]) and its target read.
     */
    private fun targetOf(i: Intent?): Intent? {
        // A null Intent yields no target, so route opens home.
        if (i == null) return null
        // When the data parses as a deep link, the route extras below are never read.
        DeepLinks.parse(i.data)?.let { target ->
            i.getStringExtra(EXTRA_INBOX_ITEM)?.let { InboxStore.markRead(this, it) }
            // This is called for every kind, including ADMIN_QUEUE and REWARDS, whose Nav calls
            // take no id.
            InboxStore.markTargetRead(this, target.id)
            // This when is an expression with no else branch. Adding a Kind therefore fails to
            // compile until it is mapped here.
            return when (target.kind) {
                DeepLinks.Kind.ORDER -> Nav.order(this, target.id)
                DeepLinks.Kind.CONTRIBUTION -> Nav.contribution(this, target.id)
                DeepLinks.Kind.ADMIN_ORDER -> Nav.adminOrder(this, target.id)
                DeepLinks.Kind.ADMIN_QUEUE -> Nav.adminQueue(this)
                DeepLinks.Kind.ADMIN_CONTRIBUTION ->
                    Nav.adminContribution(this, target.id)
                // The rewards destination is the home screen's tab 3.
                DeepLinks.Kind.REWARDS -> Nav.home(this, Nav.TAB_PROFILE)
            }
        }
        // A plain launcher tap has no route extra and ends here, which opens home.
        val route = i.getStringExtra(EXTRA_ROUTE) ?: return null
        // A route without this process's token is not ours; drop it.
        if (i.getStringExtra(EXTRA_ROUTE_TOKEN) != SharedUris.routeToken) return null
        // A stream that SharedUris does not accept is dropped; the route itself still stands.
        val stream =
            streamOf(i)?.takeIf { SharedUris.acceptable(this, it) }
        // An unknown route, or ROUTE_AUDIT with no accepted stream, yields null, and route opens
        // home.
        return when (route) {
            // A shared text travels by id only ([EXTRA_SHARED_TEXT_ID]).
            ROUTE_CONTRIBUTE ->
                Nav.contribute(this).also { n ->
                    i.getStringExtra(EXTRA_SHARED_TEXT_ID)
                        ?.let { n.putExtra(EXTRA_SHARED_TEXT_ID, it) }
                    // With no stream and no text id, the contribute screen still opens, just
                    // empty.
                    stream?.let { grant(n, it) }
                }
            // The audit needs an accepted stream. A draft that is already signing or signed
            // keeps its zip and its order opens instead; otherwise the audit restarts on the
            // shared zip.
            ROUTE_AUDIT ->
                stream?.let { uri ->
                    AuditFlow.restore(this)
                    // With no draftId the draft lookup is skipped and the audit restarts.
                    val held = AuditFlow.draftId?.let { OrderDraftStore.get(this, it) }
                    if (held != null &&
                        (held.state == OrderDraftStore.State.SIGNING ||
                            held.state == OrderDraftStore.State.SIGNED)
                    ) {
                        Nav.order(this, held.id)
                    } else {
                        // The name and size are read from the Uri here, while the read grant
                        // received by this Activity is still in force.
                        val (name, size) = PrepScan.describe(this, uri)
                        AuditFlow.reset(this)
                        AuditFlow.setZip(this, uri, name, size)
                        // The scan screen gets the zip twice: through AuditFlow.setZip, and
                        // through the extra and ClipData that grant adds.
                        grant(Nav.scan(this), uri)
                    }
                }
            else -> null
        }
    }

    /** Attaches the stream to [target] and forwards the read grant for it. */
    private fun grant(target: Intent, uri: Uri): Intent {
        target.putExtra(EXTRA_SHARED_STREAM, uri)
        // FLAG_GRANT_READ_URI_PERMISSION covers the Intent's data and ClipData URIs but not
        // extras. The ClipData is what carries the grant to the next Activity.
        target.clipData = ClipData.newRawUri("shared", uri)
        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return target
    }

    private fun streamOf(i: Intent): Uri? {
        // From API 33 the typed overload checks the class. Older levels use the untyped,
        // deprecated call.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            i.getParcelableExtra(EXTRA_SHARED_STREAM, Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            i.getParcelableExtra(EXTRA_SHARED_STREAM)
        }
    }

    companion object {
        /**
         * targetOf reads these extras. ShareReceiverActivity writes ROUTE, ROUTE_TOKEN,
         * SHARED_STREAM and SHARED_TEXT_ID.
         */
        const val EXTRA_ROUTE = "help.nacodex.app.ROUTE"
        const val EXTRA_ROUTE_TOKEN = "help.nacodex.app.ROUTE_TOKEN"
        const val EXTRA_INBOX_ITEM = "help.nacodex.app.INBOX_ITEM"
        const val EXTRA_SHARED_STREAM = "help.nacodex.app.SHARED_STREAM"
        const val EXTRA_SHARED_TEXT_ID = "help.nacodex.app.SHARED_TEXT_ID"

        /** The ONLY two values an Intent may name as a destination; anything else routes nowhere. */
        const val ROUTE_AUDIT = "audit"
        const val ROUTE_CONTRIBUTE = "contribute"
    }
}
