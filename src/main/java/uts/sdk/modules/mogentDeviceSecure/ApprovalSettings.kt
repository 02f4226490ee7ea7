/*
 * Reads and writes whether approval reminders are paused, one boolean in a private
 * shared-preferences file.
 */
package uts.sdk.modules.mogentDeviceSecure

import android.content.Context

/**
 * Approval-reminder pause stored in shared preferences. Defaults to off, also when the
 * preferences cannot be read.
 */
object ApprovalSettings {
  private const val PREFS = "mogent-approval-settings"
  private const val PAUSED = "paused"

  @JvmStatic
  fun paused(context: Context): Boolean {
    return try {
      // A missing key reads as false.
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(PAUSED, false)
    } catch (_: Throwable) {
      false
    }
  }

  @JvmStatic
  fun set(
    context: Context,
    on: Boolean,
  ): Boolean {
    return try {
      // commit writes synchronously, and its boolean becomes the return value.
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(PAUSED, on).commit()
    } catch (_: Throwable) {
      false
    }
  }
}
