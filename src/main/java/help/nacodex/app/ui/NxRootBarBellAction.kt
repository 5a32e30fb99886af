/*
 * Adapts onBell into a no-argument function value that the root bar can hold and call.
 */
package help.nacodex.app.ui

/** Passes a tap on the root bar's bell on to onBell. */
internal class NxRootBarBellAction(private val onBell: () -> Unit) : () -> Unit {
    override fun invoke() = onBell()
}
