/*
 * Adapts onBell into a no-argument function value that the root bar can hold and call.
 */
package help.nacodex.app.ui

/** Kök çubuktaki zil tıklamasını onBell'e iletir. */
internal class NxRootBarBellAction(private val onBell: () -> Unit) : () -> Unit {
    override fun invoke() = onBell()
}
