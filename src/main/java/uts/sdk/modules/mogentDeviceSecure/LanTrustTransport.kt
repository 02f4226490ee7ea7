/*
 * HTTPS to a paired Host that trusts exactly one certificate: the one whose public key's SHA-256
 * (64 hex, as LanTrustIdentity's deviceId is of the device key) is the record's pin. post sends
 * the auth routes as they are; signedPost signs a business request with the session that
 * SyncBackgroundSession.open made. Each Host gets one Route: its TunnelRouter (only when a remote
 * is known), a LAN client and a client whose connections run through WsTunnelSocket over
 * TunnelOuter.client, with TunnelDns resolving the inner host. Failures go to router.failed and
 * NetDiag.failed; completed requests go to NetPerf.completed. safeError turns any throwable into
 * a short code.
 */
package uts.sdk.modules.mogentDeviceSecure

import android.content.Context
import android.os.SystemClock
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URI
import java.net.UnknownHostException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.Call
import okhttp3.ConnectionPool
import okhttp3.EventListener
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object LanTrustTransport {
    /** Status and body text of a Host reply; a non-2xx status is a reply, not an error. */
    class Response(val status: Int, val body: String)

    private val TRUST_CODE = Regex("trust_[a-z0-9_]{1,60}")
    private val JSON_TYPE = "application/json".toMediaType()

    /** Accepts the server only when its leaf certificate's public key digest is the pin. */
    private class PinnedTrust(private val pin: String) : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) =
            throw CertificateException("trust_client_unsupported")

        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            val leaf = chain?.firstOrNull() ?: throw CertificateException("trust_pin_mismatch")
            if (LanTrustCrypto.digest(leaf.publicKey.encoded) != pin) throw CertificateException("trust_pin_mismatch")
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    }

    /** One Host's way there, kept while its origin and remote stay the same. */
    private class Route(val origin: URI, val remote: String?, pin: String) {
        val label = SyncBackgroundCore.shortHash(pin)
        private val trust = PinnedTrust(pin)
        val ssl: SSLContext = SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(trust), null) }
        private val base = OkHttpClient.Builder()
            // The pin, not the name, is the Host's identity: a LAN address is rarely in a certificate.
            .sslSocketFactory(ssl.socketFactory, trust)
            .hostnameVerifier { _, _ -> true }
            .readTimeout(TunnelConfig.READ_IDLE_SECONDS, TimeUnit.SECONDS)
            .connectionPool(ConnectionPool(TunnelConfig.READ_POOL, TunnelConfig.readReuseFreshMs, TimeUnit.MILLISECONDS))
            .retryOnConnectionFailure(false)
            .followRedirects(false)
            .followSslRedirects(false)
            .eventListenerFactory { call -> Phases(call.request().tag(NetTrace::class.java)) }
            .build()
        val lan: OkHttpClient = base.newBuilder()
            .connectTimeout(TunnelConfig.LAN_CONNECT_MS.toLong(), TimeUnit.MILLISECONDS)
            .build()
        val endpoint: TunnelEndpoint? = remote?.let {
            if (it.startsWith("ws://")) TunnelEndpoint.loopbackForTest(it) else TunnelEndpoint.of(it)
        }
        val tunnel: OkHttpClient? = endpoint?.let { edge ->
            base.newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .dns(TunnelDns)
                .socketFactory(object : SocketFactory() {
                    override fun createSocket(): Socket = WsTunnelSocket(TunnelOuter.client, edge) { }
                    override fun createSocket(host: String?, port: Int): Socket = throw UnsupportedOperationException()
                    override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int): Socket = throw UnsupportedOperationException()
                    override fun createSocket(host: InetAddress?, port: Int): Socket = throw UnsupportedOperationException()
                    override fun createSocket(address: InetAddress?, port: Int, localAddress: InetAddress?, localPort: Int): Socket = throw UnsupportedOperationException()
                })
                .build()
        }
        val router: TunnelRouter? = endpoint?.let { edge ->
            val port = if (origin.port == -1) 443 else origin.port
            TunnelRouter(
                probeLan = { TunnelProbe.lan(origin.host, port, ssl) },
                probeTunnel = { TunnelProbe.tunnel(edge, ssl) },
                headStartMs = TunnelConfig.LAN_HEAD_START_MS,
                lanProbeEveryMs = TunnelConfig.lanReprobeMs,
                label = label,
            )
        }
    }

    /** Moves the request's trace through its phases and timing marks as OkHttp reaches them. */
    private class Phases(private val trace: NetTrace?) : EventListener() {
        override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
            trace?.reused = false
            trace?.phase = "tcp"
        }
        override fun secureConnectStart(call: Call) { trace?.phase = "tls" }
        override fun requestHeadersStart(call: Call) {
            trace?.requestNs = System.nanoTime()
            trace?.phase = "request"
        }
        override fun requestBodyEnd(call: Call, byteCount: Long) { trace?.sentNs = System.nanoTime() }
        override fun responseHeadersStart(call: Call) { trace?.phase = "wait" }
        override fun responseHeadersEnd(call: Call, response: okhttp3.Response) {
            trace?.headersNs = System.nanoTime()
            trace?.phase = "body"
        }
    }

    /** Keyed by pin: one Route per Host. */
    private val routes = ConcurrentHashMap<String, Route>()

    private fun routeFor(origin: URI, pin: String, remote: String?): Route = synchronized(routes) {
        val known = routes[pin]
        if (known != null && known.origin == origin && known.remote == remote) return known
        Route(origin, remote, pin).also { routes[pin] = it }
    }

    /** Clears every router's choice, so the next request selects its path again. */
    fun invalidate() {
        routes.values.forEach { it.router?.invalidate() }
    }

    /** The routers' read-only state, one JSON object each. */
    fun routers(): List<JSONObject> = routes.values.mapNotNull { it.router }.map {
        JSONObject().put("label", it.label).put("mode", it.mode).put("lastPath", it.lastPath)
            .put("lanCode", it.lanCode).put("lanMs", it.lanMs).put("diag", it.diag)
            .put("networkResets", it.networkResets).put("chosenOn", it.chosenOn)
    }

    /** Sends an auth request as it is; remote, when given, is the Host's tunnel hostname. */
    fun post(endpoint: String, pin: String, route: String, body: ByteArray, remote: String? = null): Response =
        send(endpoint, pin, route, body, remote, emptyMap())

    /**
     * Signs the request with the session: the timestamp is the Host's clock, its serverTimeMs
     * carried forward on the monotonic clock from receivedMonoMs. A session at or past its
     * deadlineMono is refused before anything is sent.
     */
    fun signedPost(context: Context, endpoint: String, pin: String, route: String, body: String,
                   session: JSONObject, remote: String?): Response {
        val mono = SystemClock.elapsedRealtime()
        if (mono >= session.getLong("deadlineMono")) throw IllegalStateException("trust_expired")
        val bytes = body.toByteArray(Charsets.UTF_8)
        val token = session.getString("token")
        val timestamp = session.getLong("serverTimeMs") + (mono - session.getLong("receivedMonoMs"))
        val nonce = LanTrustCrypto.nonce()
        val payload = LanTrustCrypto.requestPayload(
            session.getString("hostId"), session.getString("bootId"), session.getString("deviceId"),
            session.getLong("epoch"), token, "POST", route, bytes, timestamp, nonce
        )
        val headers = mapOf(
            "Authorization" to "Bearer $token",
            "X-Mogent-Timestamp" to timestamp.toString(),
            "X-Mogent-Nonce" to nonce,
            "X-Mogent-Signature" to LanTrustIdentity.sign(context, payload),
        )
        return send(endpoint, pin, route, bytes, remote, headers)
    }

    private fun send(endpoint: String, pin: String, route: String, body: ByteArray, remote: String?,
                     headers: Map<String, String>): Response {
        val origin = LanTrustCrypto.origin(endpoint)
        LanTrustCrypto.path(route)
        val way = routeFor(origin, pin, remote)
        val routeStart = System.nanoTime()
        // Without a remote there is nothing to choose: the LAN is the only path.
        val path = way.router?.route() ?: "lan"
        val trace = NetTrace(path, route.substringAfterLast('/'), way.label)
        trace.routeMs = (System.nanoTime() - routeStart) / 1_000_000
        val url = if (path == "remote") "https://${TunnelConfig.INNER_HOST}$route"
            else "https://${origin.rawAuthority}$route"
        val request = Request.Builder().url(url).post(body.toRequestBody(JSON_TYPE))
            .apply { headers.forEach { (name, value) -> header(name, value) } }
            .tag(NetTrace::class.java, trace)
            .build()
        val client = if (path == "remote") way.tunnel!! else way.lan
        // The tunnel socket reads the trace from here while it connects on this thread.
        NetDiag.current.set(trace)
        try {
            client.newCall(request).execute().use { response ->
                val bytes = response.body?.bytes() ?: ByteArray(0)
                val received = System.nanoTime()
                val text = String(bytes, Charsets.UTF_8)
                NetPerf.completed(trace, bytes.size, received, System.nanoTime())
                return Response(response.code, text)
            }
        } catch (e: Exception) {
            val code = safeError(e)
            way.router?.failed(path, code)
            NetDiag.failed(trace, e, code)
            throw IOException(code, e)
        } finally {
            NetDiag.current.remove()
        }
    }

    /**
     * A short code for any throwable, never its free text: a trust_ code or a tunnel/remote code
     * that a message in the cause chain already carries, else one from the failure's kind.
     */
    fun safeError(e: Throwable): String {
        var cause: Throwable? = e
        var i = 0
        while (cause != null && i < 8) {
            val message = cause.message ?: ""
            if (TRUST_CODE.matches(message)) return message
            val tunnel = message.removePrefix("tunnel:")
            if (message.startsWith("tunnel:") && TunnelDiag.CODE.matches(tunnel)) return tunnel
            cause = cause.cause
            i++
        }
        return when (e) {
            is UnknownHostException, is ConnectException -> "trust_unreachable"
            is InterruptedIOException -> "trust_timeout"
            is SSLException -> "trust_tls_failed"
            is IOException -> "trust_network_failed"
            is IllegalArgumentException -> "trust_invalid_request"
            else -> "trust_unavailable"
        }
    }
}
