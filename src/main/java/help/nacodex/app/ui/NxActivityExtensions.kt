package help.nacodex.app.ui

import android.content.Intent
import android.os.Build
import android.os.Parcelable
import android.widget.LinearLayout
import android.widget.TextView

/** Adds the view to the row with a weighted layout and returns it. */
fun TextView.weightIn(row: LinearLayout): TextView = apply { row.addView(this, Nx.weight()) }

/** On API 33+ reads the typed parcelable; before that reads it untyped and returns it if it is of the requested class. */
fun <T : Parcelable> Intent.parcelableExtra(key: String, cls: Class<T>): T? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getParcelableExtra(key, cls)
    else getParcelableExtra<Parcelable>(key)?.takeIf { cls.isInstance(it) }?.let(cls::cast)
