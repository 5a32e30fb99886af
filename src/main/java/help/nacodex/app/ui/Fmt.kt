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
     * Bytes → aufgerundete KB; ab 10 000 KB in MB.
     */
    fun size(bytes: Long): String {
        if (bytes < 0) return "-"
        val kb = (bytes + 1023) / 1024
        return if (kb < 10_000) String.format(Locale.getDefault(), "%d KB", kb)
        else String.format(Locale.getDefault(), "%.1f MB", kb / 1024.0)
    }
    fun sizeKb(kb: Long): String = size(kb * 1024)
    /** Betrag mit der Anzeige-Nachkommazahl der Währung, kaufmännisch gerundet. */
    fun amount(a: CurrencyAmount): String =
        a.amount.setScale(a.displayDecimals, RoundingMode.HALF_UP).toPlainString()
    /** Wie [amount], aber mit explizit durchgereichter Nachkommazahl. */
    fun amount(v: BigDecimal, decimals: Int): String =
        v.setScale(decimals, RoundingMode.HALF_UP).toPlainString()
    /** Preis-Zeile: "$2.00" (zwei Dezimalstellen). */
    fun usd(v: BigDecimal): String {
        return "$" + v.setScale(2, RoundingMode.HALF_UP).toPlainString()
    }

    /** Ganzzahlige Einheiten (Standard 6 Dez.), auf 2 Stellen abgerundet (0.10 = 100000). */
    fun nacodex(units: BigInteger, decimals: Int = 6): String {
        val b = BigDecimal(units, decimals).setScale(2, RoundingMode.DOWN).stripTrailingZeros()
        return DecimalFormat("#,##0.##", DecimalFormatSymbols(Locale.US)).format(b)
    }

    /** Kredit-Anzeige: bis eine Nachkommastelle, kaufmännisch gerundet. */
    fun credits(v: BigDecimal): String =
        v.setScale(if (v.scale() > 0) 1 else 0, RoundingMode.HALF_UP)
            .stripTrailingZeros().toPlainString()

    fun date(ms: Long?): String =
        ms?.takeIf { it > 0 }?.let {
            DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(it))
        } ?: "-"

    /** Datum + Zeit. */
    fun dateTime(ms: Long?): String =
        ms?.takeIf { it > 0 }?.let {
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(Date(it))
        } ?: "-"

    fun time(ms: Long): String =
        DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(ms))

    /** Tagesgruppe: Heute / Gestern / Datum. */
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

    /** ETA der Größenstufe: "15-25 min", ab 180 min in Stunden ohne Einheit. */
    fun eta(tier: SizeTier?, effort: String): String {
        val range = tier?.etaMinutes?.get(effort) ?: return "-"
        return if (range.last >= 180) "${range.first / 60}-${(range.last + 59) / 60}"
        else "${range.first}-${range.last} min"
    }

    /** "S (30k+ Z.)" → "S". */
    fun tierLabel(tier: SizeTier?): String =
        tier?.label?.substringBefore(" (")?.trim() ?: "-"

    /** Vollständiges Produkt oder die Titel der gewählten Bereiche. */
    fun areas(catalog: AuditCatalog, ids: Collection<String>): String {
        val codeAreas = catalog.codeAreaIds
        return if (codeAreas.isNotEmpty() && ids.containsAll(codeAreas)) {
            catalog.product("full")?.title ?: "Full Audit"
        } else {
            ids.mapNotNull { catalog.product(it)?.title }.joinToString(" + ")
        }
    }
}
