/*
 * Passes each contribution status string through NxApi.seg as a function.
 */
package help.nacodex.app.net

internal object LiveGatewayContributionStatusParam : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence = NxApi.seg(it)
}
