/*
 * Reads and writes three boolean reminder toggles in a private shared-preferences file, and json
 * reports all three as one JSON object.
 */
package uts.sdk.modules.mogentDeviceSecure

import android.content.Context

import org.json.JSONObject

/**
 * Per-type reminder toggles stored in shared preferences. Every toggle defaults to
 * on, also when the preferences cannot be read.
 */
object ReminderSettings {
  private const val PREFS = "mogent-reminder-sounds"
  private val KEYS = setOf("inAppSound", "finished", "vibrate")

  private fun get(
    context: Context,
    key: String,
  ): Boolean {
    return try {
      // A missing key reads as true.
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(key, true)
    } catch (_: Throwable) {
      true
    }
  }

  @JvmStatic
  fun inAppSound(context: Context): Boolean = get(context, "inAppSound")

  @JvmStatic
  fun finished(context: Context): Boolean = get(context, "finished")

  @JvmStatic
  fun vibrate(context: Context): Boolean = get(context, "vibrate")

  @JvmStatic
  fun json(context: Context): String =
    JSONObject()
      .put("inAppSound", inAppSound(context))
      .put("finished", finished(context))
      .put("vibrate", vibrate(context))
      .toString()

  @JvmStatic
  fun set(
    context: Context,
    key: String,
    on: Boolean,
  ): Boolean {
    // Only the three known keys are written; an unknown key returns false without touching
    // storage.
    if (key !in KEYS) return false
    return try {
      // commit writes synchronously, and its boolean becomes the return value.
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(key, on).commit()
    } catch (_: Throwable) {
      false
    }
  }
}
