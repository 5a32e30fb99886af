/*
 * Labels an amount as the formatted value, a space, then its currency key.
 */
package help.nacodex.app.screens

import help.nacodex.app.data.CurrencyAmount
import help.nacodex.app.ui.Fmt

object RepoActivityAmountLabel : (CurrencyAmount) -> CharSequence {
    override fun invoke(a: CurrencyAmount): CharSequence = Fmt.amount(a) + " " + a.currency.key
}
