/*
 * Turns network failures and LAN events into single log lines and hands them to a replaceable
 * sink. failed and failedCode format a NetTrace's route, op, attempt, phase, reuse flag, elapsed
 * time and host. failed also adds the cause-chain class names from classes and a reason that
 * reason has scrubbed of IPv4 and IPv6 literals. lanEvent reports a host only as its last octet
 * plus whether it shares the local subnet. Every entry point catches sink failures, so logging
 * never alters the caller's result.
 */
package uts.sdk.modules.mogentDeviceSecure

import android.util.Log

/**
 * Network failure diagnostics. Only a sanitized, length-capped exception reason and
 * the (capped) cause chain of throwable class simple names enter these lines, never
 * raw message text. Every public entry wraps its sink call in try/catch, so the log
 * path cannot break a transfer.
 */
object NetDiag {
  /** Where the log lines go. Defaults to logcat; callers may replace it. */
  @JvmField
  @Volatile var sink: (line: String) -> Unit = { line ->
    try {
      Log.w("MoGentNet", line)
    } catch (_: Throwable) {
      // Logging must never fail the caller.
    }
  }

  /**
   * An ordinary ThreadLocal: get returns null on a thread until that thread sets a trace.
   */
  @JvmField
  val current: ThreadLocal<NetTrace> = ThreadLocal<NetTrace>()

  private val IPV4 = Regex("\\b\\d{1,3}(?:\\.\\d{1,3}){3}\\b")
  private val IPV6 = Regex("\\[?(?:[0-9a-fA-F]{0,4}:){2,7}[0-9a-fA-F:]{0,4}\\]?")
  private val UNSAFE = Regex("[^A-Za-z0-9 _.:/=<>()\\-\\[\\]]")

  /**
   * Replaces IPv4 literals first, then IPv6-looking runs, with <ip>, then turns every character
   * outside the allowed set into a space. Since < and > are allowed, the marker survives. A null
   * message gives an empty reason, and the result is cut to 80 characters.
   */
  fun reason(error: Throwable): String {
    val raw = error.message ?: ""
    return UNSAFE.replace(IPV6.replace(IPV4.replace(raw, "<ip>"), "<ip>"), " ")
      .take(80)
  }

  /** First (up to three) throwable class names in the cause chain; never message text. */
  fun classes(error: Throwable): String {
    val names = ArrayList<String>()
    var cause: Throwable? = error
    // Walks from outer to inner, so a wrapper with one cause yields Outer<Inner. The cap of three
    // also ends a cause chain that loops back on itself.
    while (cause != null && names.size < 3) {
      names.add(cause.javaClass.simpleName)
      cause = cause.cause
    }
    return names.joinToString("<")
  }

  private fun line(
    trace: NetTrace,
    code: String,
    ex: String,
    reason: String,
  ): String {
    // Elapsed time since the trace was created, truncated to whole milliseconds.
    val ms = (System.nanoTime() - trace.startNs) / 1000000
    return "net_fail route=${trace.route} op=${trace.op} attempt=${trace.attempt} phase=${trace.phase} reused=${trace.reused} ms=$ms code=$code ex=$ex reason=\"$reason\" host=${trace.host}"
  }

  /** Failure with an exception to describe. */
  fun failed(
    trace: NetTrace,
    error: Throwable,
    code: String,
  ) {
    try {
      sink.invoke(line(trace, code, classes(error), reason(error)))
    } catch (_: Throwable) {
      // Diagnostics must never change the request outcome.
    }
  }

  /** Failure with only a code and optional extra text, no exception. */
  fun failedCode(
    trace: NetTrace,
    code: String,
    extra: String = "",
  ) {
    try {
      sink.invoke(line(trace, code, "-", "") + if (extra.isNotEmpty()) " $extra" else "")
    } catch (_: Throwable) {
    }
  }

  /** LAN event without a request trace; the host is reduced by lanTarget. */
  fun lanEvent(
    event: String,
    host: String,
    code: String,
  ) {
    try {
      sink.invoke("net_lan event=$event ${lanTarget(host)}${if (code.isEmpty()) "" else " code=$code"}")
    } catch (_: Throwable) {
    }
  }

  /** Scan target = last IPv4 octet only; subnet membership is compared, never named. */
  fun lanTarget(host: String): String {
    val parts = host.split(".")
    // A host that is not four dot-separated parts is shown as *, and its subnet is always reported
    // as unknown.
    val last = if (parts.size == 4) "*.${parts[3]}" else "*"
    var ip: Pair<String, Int>? = null
    try {
      ip = TunnelNetwork.localIpv4.invoke()
    } catch (_: Throwable) {
      // Diagnostic metadata must not turn a missing local-network read into a failure.
    }
    // The subnet is unknown when the local address could not be read; otherwise sameSubnet
    // compares the host with the local address under the returned prefix length.
    val same = ip != null && parts.size == 4 && sameSubnet(host, ip.first, ip.second)
    return "lan=$last subnet=${if (ip == null || parts.size != 4) "unknown" else if (same) "same" else "other"}"
  }

  private fun ipv4(host: String): Long? {
    val parts = host.split(".")
    if (parts.size != 4) return null
    var value = 0L
    for (part in parts) {
      val byte = part.toIntOrNull()
      if (byte == null || byte < 0 || byte > 255) return null
      // Builds the address as a big-endian 32-bit number held in a Long.
      value = value * 256 + byte
    }
    return value
  }

  /**
   * False when either string is not a dotted quad of parts from 0 to 255, or when prefix is
   * outside 1..32.
   */
  fun sameSubnet(
    a: String,
    b: String,
    prefix: Int,
  ): Boolean =
    ipv4(a)?.let { device -> ipv4(b)?.let { phone ->
      if (prefix <= 0 || prefix > 32) return@let false
      // Keeps the top prefix bits; for prefix 24 the mask is 0xffffff00. The and with 0xffffffffL
      // drops bits shifted past bit 31 of the Long.
      val mask = ((0xffffffffL shl (32 - prefix)) and 0xffffffffL)
      (device and mask) == (phone and mask)
    } } ?: false

  fun note(text: String) {
    try {
      sink.invoke(text)
    } catch (_: Throwable) {
    }
  }
}
