/*
 * Enumerates three icon tones, PLAIN, GO and STOP, with no behavior.
 */
package help.nacodex.app.ui

enum class IconTone { PLAIN, GO, STOP }
