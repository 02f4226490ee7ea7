/*
 * Shared tunnel constants read by TunnelEndpoint, TunnelDns and other callers; every value is
 * fixed except the two Volatile fields.
 */
package uts.sdk.modules.mogentDeviceSecure

object TunnelConfig {
  const val PATH = "/mogent/tunnel/v1"
  const val PROTOCOL = "mogent-tunnel.v1"
  val HOSTNAME = Regex("h-[a-z2-7]{16,32}\\.tunnel-edge\\.example")

  // Fixed inner host; only TunnelDns resolves it.
  const val INNER_HOST = "tunnel.inner.example"

  const val READ_POOL = 4
  const val PING_SECONDS = 25L
  const val READ_IDLE_SECONDS = 30L
  const val LAN_PROBE_EVERY_MS = 60000L
  const val LAN_CONNECT_MS = 1500
  const val LAN_HEAD_START_MS = 300L

  /**
   * Volatile, so a value set at runtime on one thread is seen by readers on other threads.
   */
  @JvmField @Volatile var readReuseFreshMs: Long = 20000L

  @JvmField @Volatile var lanReprobeMs: Long = 60000L
}
