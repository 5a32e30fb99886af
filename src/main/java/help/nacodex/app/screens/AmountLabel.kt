/*
 * Joins Fmt's rendering of the amount, one space, and the currency's key into a single label.
 */
package help.nacodex.app.screens

import help.nacodex.app.data.CurrencyAmount
import help.nacodex.app.ui.Fmt

/** Formatted amount followed by its currency key, pure. */
internal object AmountLabel : (CurrencyAmount) -> CharSequence {
    override fun invoke(amount: CurrencyAmount): CharSequence {
        return "${Fmt.amount(amount)} ${amount.currency.key}"
    }
}
