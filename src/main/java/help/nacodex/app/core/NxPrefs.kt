/*
 * Reads and writes app settings in one private SharedPreferences file, with one key for each
 * getter and setter pair. Writes use apply(), so later reads see the new value at once while the
 * disk write happens in the background. Missing keys fall back to defaults: the system theme,
 * notifications on and markers off.
 */
package help.nacodex.app.core

import android.content.Context
import android.content.SharedPreferences

/**
 * Persisted UI settings: theme, notification toggles, and one-time markers
 * (onboarding, the notification-permission ask). Pure SharedPreferences.
 */
object NxPrefs {
  private const val FILE = "nx_settings"
  private const val K_THEME = "theme_mode"
  private const val K_NOTIFY_AUDIT = "notify_audit"
  private const val K_NOTIFY_CONTRIB = "notify_contrib"
  private const val K_NOTIFY_REWARDS = "notify_rewards"
  private const val K_ONBOARDED = "onboarded"
  private const val K_NOTIF_ASKED = "notif_permission_asked"

  /**
   * Going through the application context lets callers pass any Context, such as an Activity.
   */
  private fun prefs(ctx: Context): SharedPreferences = ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

  // ── theme ────────────────────────────────────────────────────────────────
  fun themeKey(ctx: Context): String = prefs(ctx).getString(K_THEME, NxTheme.Mode.SYSTEM.key) ?: NxTheme.Mode.SYSTEM.key
  /**
   * Any string is stored; NxTheme.Mode.of maps an unknown key back to SYSTEM when it is read.
   */
  fun setThemeKey(ctx: Context, key: String) { prefs(ctx).edit().putString(K_THEME, key).apply() }

  // ── notification toggles (all default ON) ───────────────────────────────
  fun notifyAudit(ctx: Context): Boolean = prefs(ctx).getBoolean(K_NOTIFY_AUDIT, true)
  fun setNotifyAudit(ctx: Context, on: Boolean) { prefs(ctx).edit().putBoolean(K_NOTIFY_AUDIT, on).apply() }
  fun notifyContrib(ctx: Context): Boolean = prefs(ctx).getBoolean(K_NOTIFY_CONTRIB, true)
  fun setNotifyContrib(ctx: Context, on: Boolean) { prefs(ctx).edit().putBoolean(K_NOTIFY_CONTRIB, on).apply() }
  fun notifyRewards(ctx: Context): Boolean = prefs(ctx).getBoolean(K_NOTIFY_REWARDS, true)
  fun setNotifyRewards(ctx: Context, on: Boolean) { prefs(ctx).edit().putBoolean(K_NOTIFY_REWARDS, on).apply() }

  // ── one-time markers ─────────────────────────────────────────────────────
  fun onboarded(ctx: Context): Boolean = prefs(ctx).getBoolean(K_ONBOARDED, false)
  /**
   * This only ever writes true; nothing here clears the marker.
   */
  fun setOnboarded(ctx: Context) { prefs(ctx).edit().putBoolean(K_ONBOARDED, true).apply() }

  /** True once the notification-permission request has been made. */
  fun notifPermissionAsked(ctx: Context): Boolean = prefs(ctx).getBoolean(K_NOTIF_ASKED, false)
  /**
   * Like setOnboarded, this marker can only be set and is never reset.
   */
  fun setNotifPermissionAsked(ctx: Context) { prefs(ctx).edit().putBoolean(K_NOTIF_ASKED, true).apply() }
}
