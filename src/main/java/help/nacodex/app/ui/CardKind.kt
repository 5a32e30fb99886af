/*
 * Enumerates eight card kinds; Markdown puts fenced code in NESTED cards.
 */
package help.nacodex.app.ui

enum class CardKind { PLAIN, PRICE, SELECTED, BLOCKED, GOOD, WARN, NESTED, TILE }
