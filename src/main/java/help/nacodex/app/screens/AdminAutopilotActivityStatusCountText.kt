package help.nacodex.app.screens

/** Renders one status count as "key value". */
internal object AdminAutopilotActivityStatusCountText : (Map.Entry<String, Int>) -> CharSequence {
    override fun invoke(e: Map.Entry<String, Int>): CharSequence = "${e.key} ${e.value}"
}
