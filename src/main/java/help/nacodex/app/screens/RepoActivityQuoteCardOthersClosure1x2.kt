package help.nacodex.app.screens

import help.nacodex.app.data.CurrencyAmount
import help.nacodex.app.ui.Fmt

object RepoActivityQuoteCardOthersClosure1x2 : (CurrencyAmount) -> CharSequence {
    override fun invoke(a: CurrencyAmount): CharSequence = Fmt.amount(a) + " " + a.currency.key
}
