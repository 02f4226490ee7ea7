/*
 * Holds one request's labels and timing marks. startNs is taken at construction, and the other
 * nanosecond marks stay zero until set, which NetPerf reads as not reached. phase begins as start,
 * attempt as first, and reused as true.
 */
package uts.sdk.modules.mogentDeviceSecure

/**
 * Per-request network trace: route, operation and host plus timing marks, read by
 * NetDiag on failure and NetPerf on completion.
 *   attempt  first / retry
 *   phase    where the request stood when it gave up
 *   reused   whether the connection was already warm
 */
class NetTrace(val route: String, val op: String, val host: String) {
  val startNs: Long = System.nanoTime()

  @Volatile
  var requestNs: Long = 0L

  @Volatile
  var sentNs: Long = 0L

  @Volatile
  var headersNs: Long = 0L

  @Volatile
  var queueMs: Long = 0L

  @Volatile
  var routeMs: Long = 0L

  @Volatile
  var phase: String = "start"

  @Volatile
  var reused: Boolean = true

  @Volatile
  var attempt: String = "first"
}
