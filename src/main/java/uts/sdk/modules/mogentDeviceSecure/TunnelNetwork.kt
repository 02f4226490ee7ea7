/*
 * Reports the active network type and whether to try the LAN first. Before install runs, the
 * lambdas give unknown, true and null; install swaps in lambdas that query ConnectivityManager on
 * every call, and networkType catches any throw.
 */
package uts.sdk.modules.mogentDeviceSecure

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.NetworkCapabilities
import java.net.Inet4Address

// Network context for LAN-first probing, set up by install().
object TunnelNetwork {
  @Volatile var type: () -> String = { "unknown" }
  @Volatile var onWifi: () -> Boolean = { true }
  @Volatile var localIpv4: () -> Pair<String, Int>? = { null }

  /**
   * Fixed priority: a network with both wifi and cellular transports reports wifi.
   */
  fun classify(wifi: Boolean, ethernet: Boolean, cellular: Boolean): String {
    if (wifi) return "wifi"
    if (ethernet) return "ethernet"
    if (cellular) return "cellular"
    return "unknown"
  }

  /**
   * True for everything but cellular, including none and unknown.
   */
  fun lanFirst(type: String): Boolean = type != "cellular"

  @JvmStatic fun networkType(): String = try { type() } catch (e: Throwable) { "unknown" }

  fun install(context: Context) {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    type = {
      try {
        val active = cm.activeNetwork
        if (active == null) "none" else {
          val caps = cm.getNetworkCapabilities(active)
          if (caps == null) "unknown" else classify(
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET),
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
          )
        }
      } catch (e: Throwable) { "unknown" }
    }
    // True whenever lanFirst is, so also on ethernet, none and unknown.
    onWifi = { lanFirst(type()) }
    localIpv4 = {
      try {
        val lp = cm.getLinkProperties(cm.activeNetwork)
        var found: LinkAddress? = null
        // Keeps only the first IPv4 link address, paired with its prefix length such as 24; no
        // IPv4 address gives null.
        lp?.linkAddresses?.forEach { la ->
          if (found == null && la.address is Inet4Address) found = la
        }
        found?.let { (it.address.hostAddress ?: "") to it.prefixLength }
      } catch (e: Throwable) { null }
    }
  }
}
