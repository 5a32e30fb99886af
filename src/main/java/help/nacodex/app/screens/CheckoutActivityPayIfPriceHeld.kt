package help.nacodex.app.screens

import help.nacodex.app.R
import help.nacodex.app.data.PayCurrency
import help.nacodex.app.data.Quote
import help.nacodex.app.ui.CardKind
import java.math.BigDecimal

internal class CheckoutActivityPayIfPriceHeld(
    private val shown: BigDecimal,
    private val activity: CheckoutActivity,
    private val cur: PayCurrency,
) : (Quote) -> Unit {

    // Pays with the fresh quote unless its amount for the chosen currency differs from the shown one
    override fun invoke(fresh: Quote) {
        val now = fresh.lines.firstOrNull { it.currency == cur }?.amount
        if (now == null || now.compareTo(shown) == 0) {
            activity.startPay(fresh)
        } else {
            activity.priceUpdated = true
            activity.showBanner(CardKind.WARN, activity.getString(R.string.chk_price_updated))
        }
    }
}
