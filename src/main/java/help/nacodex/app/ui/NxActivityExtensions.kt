package help.nacodex.app.ui

import android.content.Intent
import android.os.Build
import android.os.Parcelable
import android.widget.LinearLayout
import android.widget.TextView

/** Görünümü satıra ağırlıklı (weight) yerleşimle ekler ve kendisini döndürür. */
fun TextView.weightIn(row: LinearLayout): TextView = apply { row.addView(this, Nx.weight()) }

/** API 33+ tipli parcelable çıkarır; öncesinde tipsiz okuyup istenen sınıfa uyanı döndürür. */
fun <T : Parcelable> Intent.parcelableExtra(key: String, cls: Class<T>): T? =
    if (Build.VERSION.SDK_INT >= 33) getParcelableExtra(key, cls)
    else getParcelableExtra<Parcelable>(key)?.takeIf { cls.isInstance(it) }?.let(cls::cast)
