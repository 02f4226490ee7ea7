/*
 * Turns a failed tunnel handshake into one short reason code. bodyCode pulls a code from a marked
 * rejection body, and classify combines status, marker header, that code and the thrown error,
 * never throwing.
 */
package uts.sdk.modules.mogentDeviceSecure

import java.io.InterruptedIOException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import okhttp3.Response

// 本类只负责响应头识别 + reason 码解析分类; 解析异常一律吞掉, 拿不到细码就退化为通用码。
object TunnelDiag {
  private val TUNNEL_CODE = Regex("tunnel_[a-z_]{1,40}")
  private val BODY_CODE = Regex("\"code\"\\s*:\\s*\"(tunnel_[a-z_]{1,40})\"")
  // 任意来源失败码前缀 (tunnel_* / remote_*).
  val CODE = Regex("(tunnel|remote)_[a-z_]{1,40}")

  // 只认 X-Mogent-Tunnel 标记下 JSON "code" 形态, 上限 4KB. 解析失败返 null, 调用方走通用码.
  fun bodyCode(response: Response?): String? = runCatching {
    // This return leaves bodyCode itself, so unmarked responses yield null untouched; peekBody
    // reads at most 4096 bytes without consuming the body.
    if (response == null || response.header("X-Mogent-Tunnel") != "1") return null
    BODY_CODE.find(response.peekBody(4096L).string())?.groupValues?.get(1)
  }.getOrNull()

  // 失败码分类 (纯函数, 可单测):
  // - 非 101 且带标记: JSON code 只认 tunnel_* 形态, 否则 tunnel_rejected;
  // - 非 101 且无标记: 530→remote_host_offline / 502→remote_client_unavailable /
  //   其余→remote_edge_rejected;
  // - 其他情况: 按异常链分类 DNS/超时/TLS/其他握手.
  fun classify(status: Int?, tunnelHeader: String?, bodyCode: String?, error: Throwable?): String {
    // Status 101 or null falls to the error chain. Example: 530 unmarked gives
    // remote_host_offline; 403 marked with tunnel_busy returns tunnel_busy.
    if (status != null && status != 101) {
      if (tunnelHeader == "1") return if (bodyCode != null && TUNNEL_CODE.matches(bodyCode)) bodyCode else "tunnel_rejected"
      return when (status) {
        530 -> "remote_host_offline"
        502 -> "remote_client_unavailable"
        else -> "remote_edge_rejected"
      }
    }
    var cause: Throwable? = error
    // At most eight causes; the first match wins, so a timeout wrapping UnknownHostException
    // reports tunnel_connect_timeout.
    for (i in 0..7) {
      when (cause) {
        null -> break
        is UnknownHostException -> return "remote_dns_failed"
        is InterruptedIOException -> return "tunnel_connect_timeout"
        is SSLException -> return "remote_edge_rejected"
      }
      cause = cause.cause
    }
    return "tunnel_connect_failed"
  }
}
