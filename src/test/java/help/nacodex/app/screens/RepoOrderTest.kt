package help.nacodex.app.screens

import android.content.Intent
import android.net.Uri
import help.nacodex.app.R
import help.nacodex.app.flow.AuditFlow
import help.nacodex.app.repo.GithubReturnActivity
import help.nacodex.app.screens.OrderKit.click
import help.nacodex.app.screens.OrderKit.ctx
import help.nacodex.app.screens.OrderKit.next
import help.nacodex.app.screens.OrderKit.open
import help.nacodex.app.screens.OrderKit.shows
import help.nacodex.app.screens.OrderKit.until
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RepoOrderTest {
    private val repos get() = File(ctx.cacheDir, "repos")

    private fun repo(full: String) = File(repos, full).apply { mkdirs(); resolve("Main.kt").writeText("fun main() {}\n") }

    @Test fun publicRepositoryIsQuotedVerifiedByItsOwnershipFileAndOrdered() {
        val dir = repo("acme/shop")
        OrderKit.signIn("repos" to repos.path)
        repo("acme/old")
        val a = open(RepoActivity::class.java, Nav.repo(ctx))
        OrderKit.field(a).setText("github.com/acme/old")
        click(a, ctx.getString(R.string.core_repo_check))
        OrderKit.field(a).setText("github.com/acme/shop") // edited while the check runs: its answer is dropped
        until("the stale answer", a) { !shows(a, ctx.getString(R.string.core_repo_checking)) }
        assertTrue(AuditFlow.repo == null && AuditFlow.repoInput == "github.com/acme/shop")
        click(a, ctx.getString(R.string.core_repo_check))
        until("the quote", a) { shows(a, ctx.getString(R.string.core_repo_owner_label)) && shows(a, " USDC") && shows(a, "XS") }
        click(a, ctx.getString(R.string.core_repo_verify))
        until("the refusal", a) { shows(a, ctx.getString(R.string.core_repo_not_verified, ".nacodex-verify")) }

        File(dir, ".nacodex-verify").writeText(AuditFlow.repo!!.verifyToken)
        click(a, ctx.getString(R.string.core_repo_verify))
        until("the verification", a) { shows(a, ctx.getString(R.string.core_repo_verified)) }
        click(a, ctx.getString(R.string.scan_continue))
        next(a, CatalogActivity::class.java)
        assertTrue(AuditFlow.repoForDraft()!!.source.fullName == "acme/shop")
    }

    @Test fun privateRepositoryIsReadThroughTheGithubConnection() {
        repo("acme/secret")
        OrderKit.signIn("repos" to repos.path, "private_repos" to "acme/secret")
        AuditFlow.setSource(ctx, AuditFlow.Source.GITHUB_PRIVATE)
        val a = open(RepoActivity::class.java, Nav.repo(ctx))
        click(a, ctx.getString(R.string.core_gh_connect))
        until("the browser", a) { shadowOf(a).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val state = shadowOf(a).nextStartedActivity.data!!.getQueryParameter("state")

        // GitHub and the service send the browser back to the app
        val back = open(GithubReturnActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("nacodexhelp://github-return#p=$state")))
        val b = next(back, RepoActivity::class.java)
        click(b, ctx.getString(R.string.core_gh_confirm))
        until("the connection", b) { shows(b, ctx.getString(R.string.core_gh_connected, "stub-dev")) }
        OrderKit.field(b).setText("https://github.com/acme/secret")
        click(b, ctx.getString(R.string.core_repo_check))
        until("the access", b) { shows(b, ctx.getString(R.string.core_gh_access_ok, "stub-dev")) }
        click(b, ctx.getString(R.string.scan_continue))
        next(b, CatalogActivity::class.java)
    }
}
