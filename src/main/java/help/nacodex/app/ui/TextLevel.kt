package help.nacodex.app.ui

import help.nacodex.app.R

/**
 * Text level: size dimen + weight + optional caps and letter spacing.
 */
enum class TextLevel(
    val dimen: Int,
    val weight: Int,
    val caps: Boolean = false,
    val tracking: Float = 0f,
) {
    /** w600 */
    DISPLAY(R.dimen.nx_text_display, 600),

    /** w600 */
    TITLE(R.dimen.nx_text_title, 600),

    /** w600 */
    HEADING(R.dimen.nx_text_heading, 600),

    /** Body · w400 */
    BODY(R.dimen.nx_text_body, 400),

    /** Body, emphasised · w500 */
    BODY_STRONG(R.dimen.nx_text_body, 500),

    /** Subtitle/caption · w400 */
    SECONDARY(R.dimen.nx_text_secondary, 400),

    /** Secondary metadata · w400 */
    META(R.dimen.nx_text_meta, 400),

    /** Micro label · w600 caps track .12em */
    MICRO(R.dimen.nx_text_micro, 600, caps = true, tracking = 0.12f),
}
