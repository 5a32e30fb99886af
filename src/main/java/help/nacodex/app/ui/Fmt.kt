package help.nacodex.app.ui

import android.content.Context
import android.text.format.DateUtils
import help.nacodex.app.R
import help.nacodex.app.catalog.AuditCatalog
import help.nacodex.app.catalog.SizeTier
import help.nacodex.app.data.CurrencyAmount
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.text.DateFormat
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Calendar
import java.util.Date
import java.util.Locale

object Fmt {
    /**
     * Bytes → KB rounded up; from 10 000 KB on, in MB.
     */
    fun size(bytes: Long): String {
        if (bytes < 0) return "-"
        val kb = (bytes + 1023) / 1024
        return if (kb < 10_000) String.format(Locale.getDefault(), "%d KB", kb)
        else String.format(Locale.getDefault(), "%.1f MB", kb / 1024.0)
    }
    fun sizeKb(kb: Long): String = size(kb * 1024)
    /** Amount with the currency's display decimals, rounded half up. */
    fun amount(a: CurrencyAmount): String =
        a.amount.setScale(a.displayDecimals, RoundingMode.HALF_UP).toPlainString()
    /** Like [amount], but with the decimals passed in explicitly. */
    fun amount(v: BigDecimal, decimals: Int): String =
        v.setScale(decimals, RoundingMode.HALF_UP).toPlainString()
    /** Price line: "$2.00" (two decimal places). */
    fun usd(v: BigDecimal): String {
        return "$" + v.setScale(2, RoundingMode.HALF_UP).toPlainString()
    }

    /** Integer units (6 decimals by default), rounded down to 2 places (0.10 = 100000). */
    fun nacodex(units: BigInteger, decimals: Int = 6): String {
        val b = BigDecimal(units, decimals).setScale(2, RoundingMode.DOWN).stripTrailingZeros()
        return DecimalFormat("#,##0.##", DecimalFormatSymbols(Locale.US)).format(b)
    }

    /** Credit display: up to one decimal place, rounded half up. */
    fun credits(v: BigDecimal): String =
        v.setScale(if (v.scale() > 0) 1 else 0, RoundingMode.HALF_UP)
            .stripTrailingZeros().toPlainString()

    fun date(ms: Long?): String =
        ms?.takeIf { it > 0 }?.let {
            DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(it))
        } ?: "-"

    /** Date + time. */
    fun dateTime(ms: Long?): String =
        ms?.takeIf { it > 0 }?.let {
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(Date(it))
        } ?: "-"

    fun time(ms: Long): String =
        DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(ms))

    /** Day group: Today / Yesterday / date. */
    fun dayGroup(ctx: Context, ms: Long): String = when {
        DateUtils.isToday(ms) -> ctx.getString(R.string.ntf_today)
        DateUtils.isToday(ms + DateUtils.DAY_IN_MILLIS) -> ctx.getString(R.string.ntf_yesterday)
        else -> date(ms)
    }

    fun sameDay(a: Long, b: Long): Boolean {
        val ca = Calendar.getInstance().apply { timeInMillis = a }
        val cb = Calendar.getInstance().apply { timeInMillis = b }
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) &&
            ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR)
    }

    /** The size tier's ETA: "15-25 min"; from 180 min on, in hours without a unit. */
    fun eta(tier: SizeTier?, effort: String): String {
        val range = tier?.etaMinutes?.get(effort) ?: return "-"
        return if (range.last >= 180) "${range.first / 60}-${(range.last + 59) / 60}"
        else "${range.first}-${range.last} min"
    }

    /** "S (30k+ lines)" → "S". */
    fun tierLabel(tier: SizeTier?): String =
        tier?.label?.substringBefore(" (")?.trim() ?: "-"

    /** The full product, or the titles of the chosen areas. */
    fun areas(catalog: AuditCatalog, ids: Collection<String>): String {
        val codeAreas = catalog.codeAreaIds
        return if (codeAreas.isNotEmpty() && ids.containsAll(codeAreas)) {
            catalog.product(AuditCatalog.FULL)?.title ?: "Full Audit"
        } else {
            ids.mapNotNull { catalog.product(it)?.title }.joinToString(" + ")
        }
    }
}
