/*
 * Runs one-off TLS handshake probes, either straight to a LAN host or through the WebSocket
 * tunnel. Each probe returns an error string, or an empty string on success. Both probes share
 * handshake, and each passes a connect lambda that dials the raw socket and records its own phases
 * in a NetTrace. Failures are also reported through NetDiag.failedCode.
 */
package uts.sdk.modules.mogentDeviceSecure

import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

// TLS 握手探测，每条返回出错串，成功返回 ""。共用一个引擎，各自定主机与数据通路。
object TunnelProbe {
    // 引擎：用传入的 connect 连上 raw，再在其上包 TLS 握手一次；sni 为真时显式设置 SNI。
    fun handshake(
        raw: Socket,
        connect: (Socket) -> Unit,
        ssl: SSLContext,
        host: String,
        port: Int,
        sni: Boolean,
    ): String {
        return try {
            // The caller's lambda dials first, so it can set its phases around the connect.
            connect(raw)
            // With autoClose true, closing the TLS socket also closes raw.
            val sock = ssl.socketFactory.createSocket(raw, host, port, true) as SSLSocket
            // This 10-second read timeout bounds how long the handshake can wait for the peer.
            sock.soTimeout = 10_000
            if (sni) {
                val p = sock.sslParameters
                p.serverNames = listOf(SNIHostName(host))
                sock.sslParameters = p
            }
            // use closes the socket after a successful handshake. The probe only checks that a
            // handshake completes and sends no data.
            sock.use { it.startHandshake() }
            ""
        } catch (e: Throwable) {
            // 失败时关掉 raw，不留半开连接。
            try { raw.close() } catch (_: Throwable) {}
            // Any failure from dialing, wrapping or the handshake ends up here.
            LanTrustTransport.safeError(e)
        }
    }

    // 直连 LAN 主机做 TLS 握手：NetTrace 记 tcp / tls 两段相位，失败时按 LAN 目标记码。
    fun lan(
        host: String,
        port: Int,
        ssl: SSLContext,
    ): String {
        val trace = NetTrace("probe_lan", "probe", "lan")
        trace.reused = false
        val err = handshake(
            Socket(), { raw ->
                trace.phase = "tcp"
                raw.connect(InetSocketAddress(host, port), TunnelConfig.LAN_CONNECT_MS) // LAN，拨短
                trace.phase = "tls"
            },
            ssl, host, port, false,
        )
        if (err.isNotEmpty()) {
            // lan passes a target from lanTarget, while tunnel passes none.
            NetDiag.failedCode(trace, err, NetDiag.lanTarget(host))
        }
        return err
    }

    // 经 WsTunnelSocket 走隧道，对未解析的内层主机做 TLS 握手；期间把 trace 挂到 NetDiag.current。
    fun tunnel(
        endpoint: TunnelEndpoint,
        ssl: SSLContext,
    ): String {
        // The empty lambda is the callback that WsTunnelSocket takes.
        val ws = WsTunnelSocket(TunnelOuter.client, endpoint) { }
        val trace = NetTrace("probe_remote", "probe", endpoint.hostname)
        NetDiag.current.set(trace)
        try {
            return handshake(
                ws, { raw ->
                    trace.phase = "tunnel_connect"
                    // An unresolved address leaves the name unresolved on this side and passes it
                    // to the tunnel as it is.
                    raw.connect(InetSocketAddress.createUnresolved(TunnelConfig.INNER_HOST, 443), 10_000)
                    trace.phase = "inner_tls"
                },
                ssl, TunnelConfig.INNER_HOST, 443, true,
            ).also {
                if (it.isNotEmpty()) NetDiag.failedCode(trace, it)
            }
        } finally {
            // current is cleared in finally, so a failed probe does not leave its trace set.
            NetDiag.current.remove()
        }
    }
}
