package help.nacodex.app.ui

import help.nacodex.app.R

/**
 * 文字层级：字号 dimen + 字重 + 可选大写与字距。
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

    /** 正文 · w400 */
    BODY(R.dimen.nx_text_body, 400),

    /** 正文强调 · w500 */
    BODY_STRONG(R.dimen.nx_text_body, 500),

    /** 副标题/说明 · w400 */
    SECONDARY(R.dimen.nx_text_secondary, 400),

    /** 次级元数据 · w400 */
    META(R.dimen.nx_text_meta, 400),

    /** 微标签 · w600 caps track .12em */
    MICRO(R.dimen.nx_text_micro, 600, caps = true, tracking = 0.12f),
}
