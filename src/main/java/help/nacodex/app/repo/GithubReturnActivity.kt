package help.nacodex.app.repo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import help.nacodex.app.flow.AuditFlow
import help.nacodex.app.net.GithubJson
import help.nacodex.app.screens.Nav

/**
 * Receives the GitHub return link, records its outcome, and reopens the
 * repository screen.
 */
class GithubReturnActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); handle(intent); finish() }
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); handle(intent); finish() }

    private fun handle(i: Intent?) {
        val u = i?.data ?: return
        when (val r = GithubJson.returnOf(u.scheme, u.host, u.fragment)) {
            is GithubJson.Return.Pending -> GithubPending.set(r.id)
            GithubJson.Return.Failed -> GithubPending.fail()
            GithubJson.Return.Invalid -> return
        }
        AuditFlow.restore(this)
        AuditFlow.setSource(this, AuditFlow.Source.GITHUB_PRIVATE)
        // CLEAR_TOP is not about removing this activity; it is about whatever is
        // already sitting above the repository screen.
        startActivity(
            Nav.repo(this).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        )
    }
}
