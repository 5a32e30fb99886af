package help.nacodex.app.core

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate

/**
 * Theme preference: persisted in NxPrefs and applied via AppCompatDelegate.
 * `SYSTEM` follows the system night mode; LIGHT and NIGHT force the mode.
 */
object NxTheme {
  enum class Mode(val key: String, val nightMode: Int) {
    LIGHT("light", AppCompatDelegate.MODE_NIGHT_NO),
    NIGHT("night", AppCompatDelegate.MODE_NIGHT_YES),
    SYSTEM("system", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

    companion object { fun of(key: String): Mode = values().firstOrNull { it.key == key } ?: SYSTEM }
  }

  fun current(ctx: Context): Mode = Mode.of(NxPrefs.themeKey(ctx))

  /** Re-applies the saved night mode. */
  fun apply(ctx: Context) = AppCompatDelegate.setDefaultNightMode(current(ctx).nightMode)

  /** Persist + apply a new preference; no-op when unchanged. */
  fun set(ctx: Context, mode: Mode) {
    if (current(ctx) == mode && AppCompatDelegate.getDefaultNightMode() == mode.nightMode) return
    NxPrefs.setThemeKey(ctx, mode.key)
    AppCompatDelegate.setDefaultNightMode(mode.nightMode)
  }
}
