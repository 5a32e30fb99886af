package help.nacodex.app.screens

import help.nacodex.app.data.AdminContribution

import java.util.Comparator

/** Submission time, newest first; a missing time counts as 0. */
class AdminAutopilotActivityNewestFirst : Comparator<AdminContribution> {
    override fun compare(a: AdminContribution, b: AdminContribution): Int =
        (b.contribution.submittedAtMs ?: 0L)
            .compareTo(a.contribution.submittedAtMs ?: 0L)
}
