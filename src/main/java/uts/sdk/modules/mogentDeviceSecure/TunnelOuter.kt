/*
 * Builds the shared OkHttp client for the outer tunnel connection and records how far each
 * connection attempt got. The interceptor opens a thread-local window with the request's NetTrace,
 * then the DNS, socket and TLS hooks move the phase forward as OkHttp reaches each step. For an
 * https connection the phases run dns, tcp, tls, ws_upgrade; a plain connection skips tls. A
 * failure leaves the phase at the last step reached.
 */
package uts.sdk.modules.mogentDeviceSecure

import java.net.InetAddress
import java.net.Socket
import java.net.SocketAddress
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Dns
import okhttp3.Interceptor
import okhttp3.OkHttpClient

// 隧道外层 WebSocket 的 OkHttp 客户端。
// 经 traceCall / traceDns / traceSockets / traceTls 在建连各处给 NetTrace 打 dns→tcp→tls→ws_upgrade 相位。
object TunnelOuter {
    // 外层隧道客户端：25 秒 ping、连接失败不重试、不跟随重定向，并挂上各追踪点；信任系统默认证书。
    val client: OkHttpClient by lazy {
        // This is lazy because the object's later properties start as null until the object
        // finishes initialising. Building the client eagerly here would pass those nulls to the
        // builder.
        OkHttpClient.Builder()
            .pingInterval(TunnelConfig.PING_SECONDS, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(10, TimeUnit.SECONDS)
            .addInterceptor(traceCall)
            .dns(traceDns)
            .socketFactory(traceSockets)
            .sslSocketFactory(traceTls, systemTrust)
            .build()
    }

    // 线程局部：当前线程正在建的外层连接的 trace 与是否 https。
    // 窗口外（其他连接）读到 null，各挂钩为 no-op。
    private class Outer(val trace: NetTrace?, val secure: Boolean)
    private val outerTrace = ThreadLocal<Outer?>()

    // Call 级拦截：在 proceed 期间打开线程局部追踪窗口，DNS/TCP/TLS 挂钩读窗口内 trace。
    private val traceCall = Interceptor { chain ->
        val trace = chain.request().tag(NetTrace::class.java)
        outerTrace.set(Outer(trace, chain.request().url.isHttps))
        /**
         * This is set before proceed so that a failure during name lookup is reported as dns.
         */
        trace?.phase = "dns"
        try {
            chain.proceed(chain.request())
        } finally {
            // Clearing the window in finally stops a later call on the same thread from writing
            // phases into this call's trace, even when proceed throws.
            outerTrace.remove()
        }
    }

    // 系统 DNS 解析完成后把相位记为 tcp。
    private val traceDns: Dns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            // The phase moves to tcp only after the lookup returns. If the lookup throws, the
            // phase stays at dns.
            val addrs = Dns.SYSTEM.lookup(hostname)
            outerTrace.get()?.trace?.phase = "tcp"
            return addrs
        }
    }

    // 系统默认 TrustManagerFactory 中的 X509TrustManager。
    private val systemTrust: X509TrustManager by lazy {
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory load the platform's default trusted certificates.
        tmf.init(null as KeyStore?)
        // first throws NoSuchElementException if the factory offers no X509TrustManager.
        tmf.trustManagers.first { it is X509TrustManager } as X509TrustManager
    }

    // 基于系统信任的 TLS 工厂；在外层建连窗口内包装已连 socket 时，把 TLS 握手完成记为 ws_upgrade。
    // 其余方法直接转调被包工厂。
    private val traceTls: SSLSocketFactory by lazy {
        val plainCtx = SSLContext.getInstance("TLS")
        // The same trust manager is passed to OkHttp alongside this factory, so the handshake and
        // OkHttp's own certificate checks use one trust source.
        plainCtx.init(null, arrayOf<TrustManager>(systemTrust), null)
        val base = plainCtx.socketFactory
        object : SSLSocketFactory() {
            override fun getDefaultCipherSuites(): Array<String> = base.defaultCipherSuites
            override fun getSupportedCipherSuites(): Array<String> = base.supportedCipherSuites
            override fun createSocket(s: Socket?, host: String?, port: Int, autoClose: Boolean): Socket {
                // OkHttp calls this layered overload to wrap the socket that traceSockets has
                // already connected.
                val socket = base.createSocket(s, host, port, autoClose)
                val t = outerTrace.get()?.trace
                if (t != null && socket is SSLSocket) {
                    // The listener fires only when a handshake succeeds, so a failed handshake
                    // leaves the phase at tls.
                    socket.addHandshakeCompletedListener { t.phase = "ws_upgrade" }
                }
                return socket
            }
            /**
             * The remaining overloads create sockets without the listener and never touch the
             * trace.
             */
            override fun createSocket(host: String?, port: Int): Socket =
                base.createSocket(host, port)
            override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int): Socket =
                base.createSocket(host, port, localHost, localPort)
            override fun createSocket(host: InetAddress?, port: Int): Socket =
                base.createSocket(host, port)
            override fun createSocket(address: InetAddress?, port: Int, localAddress: InetAddress?, localPort: Int): Socket =
                base.createSocket(address, port, localAddress, localPort)
        }
    }

    // 系统默认 SocketFactory；无参 createSocket 得到的 socket 在 connect 成功后，
    // https 连接记为 tls，否则记为 ws_upgrade。
    private val traceSockets: SocketFactory = object : SocketFactory() {
        private val plain: SocketFactory = SocketFactory.getDefault()
        override fun createSocket(): Socket {
            return object : Socket() {
                /**
                 * OkHttp creates its socket with the no-argument createSocket and then calls this
                 * connect with its connect timeout.
                 */
                override fun connect(endpoint: SocketAddress?, timeout: Int) {
                    // The phase is recorded only after super.connect returns. A refused or
                    // timed-out connect throws first, which leaves the phase at tcp.
                    super.connect(endpoint, timeout)
                    val ctx = outerTrace.get()
                    if (ctx != null) {
                        ctx.trace?.phase = if (ctx.secure) "tls" else "ws_upgrade"
                    }
                }
            }
        }
        // Sockets from these overloads have no connect hook.
        override fun createSocket(host: String?, port: Int): Socket = plain.createSocket(host, port)
        override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int): Socket =
            plain.createSocket(host, port, localHost, localPort)
        override fun createSocket(host: InetAddress?, port: Int): Socket = plain.createSocket(host, port)
        override fun createSocket(address: InetAddress?, port: Int, localAddress: InetAddress?, localPort: Int): Socket =
            plain.createSocket(address, port, localAddress, localPort)
    }
}
