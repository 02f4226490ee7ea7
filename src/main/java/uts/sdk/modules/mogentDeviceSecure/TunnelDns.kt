/*
 * Resolver that answers only INNER_HOST, with one fixed address; any other name throws
 * UnknownHostException, which TunnelDiag.classify reports as remote_dns_failed.
 */
package uts.sdk.modules.mogentDeviceSecure

import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns

object TunnelDns : Dns {
  override fun lookup(hostname: String): List<InetAddress> {
    if (hostname != TunnelConfig.INNER_HOST) throw UnknownHostException("tunnel_dns_only")
    return listOf(InetAddress.getByAddress(hostname, byteArrayOf(192.toByte(), 0, 2, 1)))
  }
}
