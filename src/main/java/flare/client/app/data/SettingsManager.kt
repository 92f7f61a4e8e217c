/*
 * Keeps all settings, profiles and subscriptions in the private "flare" SharedPreferences. get
 * returns whatever is stored, or the default, cast unchecked to the caller's type, so a mismatch
 * only fails where the value is used.
 */
package flare.client.app.data

import android.content.Context

class SettingsManager(context: Context) {
  private val prefs = context.getSharedPreferences("flare", Context.MODE_PRIVATE)

  @Suppress("UNCHECKED_CAST")
  fun <T> get(key: String, default: T) = (prefs.all[key] ?: default) as T

  /**
   * Boolean, Int and Float keep their type. Anything else, Long included, is stored as its string,
   * and null removes the key. apply() writes in the background.
   */
  fun put(key: String, value: Any?) = prefs.edit().apply {
    when (value) {
      is Boolean -> putBoolean(key, value)
      is Int -> putInt(key, value)
      is Float -> putFloat(key, value)
      else -> putString(key, value?.toString())
    }
  }.apply()

  fun clear() = prefs.edit().clear().apply()
}
