/*
 * Adapts Android's TextWatcher to a single string callback that runs once each edit has been
 * applied.
 */
package help.nacodex.app.screens

import android.text.Editable
import android.text.TextWatcher

/**
 * Hands the field's text to [onChange] after each edit; a null text
 * becomes empty.
 */
internal class ContributeTextWatcher(
    private val onChange: (String) -> Unit,
) : TextWatcher {
    /**
     * The before and during hooks do nothing, so onChange only ever sees finished text.
     */
    override fun beforeTextChanged(
        s: CharSequence,
        start: Int,
        count: Int,
        after: Int,
    ) = Unit

    override fun onTextChanged(
        s: CharSequence,
        start: Int,
        before: Int,
        count: Int,
    ) = Unit

    override fun afterTextChanged(s: Editable?) = onChange(s?.toString().orEmpty())
}
