/*
 * Builds a checked tunnel URL: of() accepts only hostnames matching TunnelConfig.HOSTNAME, and
 * loopbackForTest() only a loopback ws URL under a system-property flag.
 */
package uts.sdk.modules.mogentDeviceSecure

class TunnelEndpoint private constructor(val hostname: String, val url: String) {
  companion object {
    fun of(hostname: String): TunnelEndpoint {
      if (!TunnelConfig.HOSTNAME.matches(hostname)) throw IllegalArgumentException("tunnel:remote_not_configured")
      return TunnelEndpoint(hostname, "wss://" + hostname + TunnelConfig.PATH)
    }

    // Loopback test factory: requires BOTH the test flag and a 127.0.0.1:<port> URL.
    // Production hostnames must go through of().
    fun loopbackForTest(url: String): TunnelEndpoint {
      if (System.getProperty("mogent.tunnel.loopbackTest") != "1")
        throw IllegalArgumentException("tunnel:remote_not_configured")
      if (!Regex("ws://127\\.0\\.0\\.1:\\d{2,5}/mogent/tunnel/v1").matches(url))
        throw IllegalArgumentException("tunnel:remote_not_configured")
      return TunnelEndpoint("loopback", url)
    }
  }
}
