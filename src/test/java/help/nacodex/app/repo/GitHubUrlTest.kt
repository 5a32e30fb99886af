package help.nacodex.app.repo

import help.nacodex.app.repo.GitHubUrl.Problem
import org.junit.Assert.assertEquals
import org.junit.Test

class GitHubUrlTest {
    private fun ok(s: String) = (GitHubUrl.parse(s) as GitHubUrl.Result.Ok).repo
    private fun bad(s: String) = (GitHubUrl.parse(s) as GitHubUrl.Result.Bad).problem

    @Test fun linksParseIntoOwnerNameAndRef() {
        assertEquals(GitHubUrl.Parsed("acme", "app", ""), ok("acme/app"))
        assertEquals(GitHubUrl.Parsed("acme", "app", ""), ok("https://www.github.com./acme/app.git"))
        assertEquals(GitHubUrl.Parsed("acme", "app", "feature/x"), ok("github.com/acme/app/tree/feature/x"))
        assertEquals(Problem.NOT_A_LINK, bad("git@github.com:acme/app.git"))
        assertEquals(Problem.NOT_GITHUB, bad("https://gitlab.com/acme/app"))
        assertEquals(Problem.BAD_OWNER, bad("https://github.com/settings/app"))
        assertEquals(Problem.BAD_OWNER, bad("https://github.com/-acme/app"))
        assertEquals(Problem.BAD_NAME, bad("https://github.com/acme/a%20b"))
        assertEquals(Problem.BAD_REF, bad("https://github.com/acme/app/tree/a..b"))
        assertEquals(Problem.BAD_REF, bad("https://github.com/acme/app/tree/a~1"))
    }
}
