/*
 * Pure decision rules for a background keep-alive service: whether to run, start, stop or wait,
 * and how long until the next check given screen state, metering and consecutive failures.
 */
package uts.sdk.modules.mogentDeviceSecure

import android.content.Intent

internal object KeepAliveCore {
  private const val MINUTE = 60_000L
  const val WAKE_LOCK_MS = 45_000L
  const val MAX_DELAY_MS = 15 * MINUTE
  const val SCREEN_ON_WIFI_MS = 2 * MINUTE
  const val SCREEN_ON_METERED_MS = 3 * MINUTE
  const val SCREEN_OFF_WIFI_MS = 5 * MINUTE
  const val SCREEN_OFF_METERED_MS = 10 * MINUTE
  val BOOT_ACTIONS = setOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)

  fun command(enabled: Boolean, hosts: Int): String =
    if (enabled && hosts > 0) "run" else "stop"

  fun action(enabled: Boolean, running: Boolean, hosts: Int, uiForeground: Boolean): String =
    when {
      !enabled -> if (running) "stop" else "off"
      hosts <= 0 -> if (running) "stop" else "idle"
      running -> "keep"
      uiForeground -> "start"
      else -> "wait"
    }

  fun bootAction(enabled: Boolean, hosts: Int): String =
    if (enabled && hosts > 0) "start" else "skip"

  fun nextDelayMs(interactive: Boolean, metered: Boolean, failures: Int): Long {
    val base =
      if (interactive) {
        if (metered) SCREEN_ON_METERED_MS else SCREEN_ON_WIFI_MS
      } else if (metered) {
        SCREEN_OFF_METERED_MS
      } else {
        SCREEN_OFF_WIFI_MS
      }
    if (failures <= 0) return base
    // Doubles per failure (at most 4 times), capped at MAX_DELAY_MS.
    return maxOf(base, minOf(MAX_DELAY_MS, base shl minOf(failures, 4)))
  }

  fun failuresAfter(previous: Int, hosts: Int, failed: Int, ran: Boolean): Int =
    when {
      !ran -> previous
      // A run counts as a failure only when every host failed; when no hosts exist, the count
      // resets to 0.
      hosts > 0 && failed >= hosts -> previous + 1
      else -> 0
    }

  /**
   * For example, 8 screen-on hours on Wi-Fi give 8×30 + 16×12 = 432 checks.
   */
  fun checksPerDay(screenOnHours: Int, metered: Boolean): Int =
    screenOnHours * ((60 * MINUTE) / nextDelayMs(true, metered, 0)).toInt() +
      (24 - screenOnHours) * ((60 * MINUTE) / nextDelayMs(false, metered, 0)).toInt()

}
