/*
 * Enumerates five button kinds: primary, gold, secondary, text, danger.
 */
package help.nacodex.app.ui

enum class ButtonKind { PRIMARY, GOLD, SECONDARY, TEXT, DANGER }
