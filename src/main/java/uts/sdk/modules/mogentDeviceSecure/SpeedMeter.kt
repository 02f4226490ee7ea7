/*
 * Records times and byte counts in parallel lists; each call trims them to the window and measures
 * the rate against the oldest kept sample.
 */
package uts.sdk.modules.mogentDeviceSecure

import java.util.ArrayList
import kotlin.Pair

// 单位：byte/s；样本不足以估算时速度与 ETA 为 -1，速度不为正时 ETA 为 -1。
class SpeedMeter(
  // 滑动窗口长度（毫秒）。
  private val windowMs: Long = 5000
) {
  private val times: ArrayList<Long> = arrayListOf()

  private val bytes: ArrayList<Long> = arrayListOf()

  fun sample(nowMs: Long, received: Long, total: Long): Pair<Long, Long> {
    times.add(nowMs)
    bytes.add(received)
    // Always keeps at least two samples, with the base sample at or just before the window start.
    while (times.size > 2 && times[1] <= nowMs - windowMs) {
      times.removeAt(0)
      bytes.removeAt(0)
    }
    val elapsed = nowMs - times[0]
    if (elapsed < 500) {
      return Pair(-1L, -1L)
    }
    val rate = (received - bytes[0]) * 1000L / elapsed
    if (rate <= 0L) {
      return Pair(0L, -1L)
    }
    val remain = if (total > received) total - received else 0L
    // Rounds the ETA up: 1001 bytes left at 500 byte/s gives 3.
    return Pair(rate, (remain + rate - 1L) / rate)
  }
}
