/*
 * Stand-in for the app's release server, which is not to be had: a loopback HTTPS server
 * (mockwebserver, with an okhttp-tls HeldCertificate that names the release host) that serves one
 * file under a release prefix's path. It answers a `Range: bytes=N-` request within the file with
 * 206 and the Content-Range of the rest, and any other GET with the whole file, sent at a slow
 * link's pace (2 KiB each 100 ms), so that a download shows its progress. The device reaches it as
 * an HTTPS proxy: it first answers the CONNECT to the release host.
 */
package stubs.host

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.URI
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

class ReleaseServer(file: File, prefix: String) : Closeable {
    private val bytes = file.readBytes()
    val url = prefix + file.name
    val size: Int get() = bytes.size
    val sha256: String = sha256(bytes)
    val certificate: HeldCertificate = HeldCertificate.Builder().addSubjectAlternativeName(URI(url).host).build()

    private val tunnel = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
    private val server = MockWebServer().apply {
        useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true)
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)

            // Each connection starts with the proxy's CONNECT, then turns to TLS.
            override fun peek(): MockResponse = tunnel
        }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }

    val port: Int get() = server.port

    override fun close() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        if (request.method == "CONNECT") return tunnel
        if (request.method != "GET" || request.path != URI(url).rawPath) return MockResponse().setResponseCode(404)
        val from = Regex("bytes=(\\d+)-").matchEntire(request.getHeader("Range") ?: "")?.groupValues?.get(1)?.toInt()?.takeIf { it < size } ?: 0
        val response = if (from == 0) MockResponse() else {
            MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes $from-${size - 1}/$size")
        }
        return response.setBody(Buffer().write(bytes, from, size - from)).throttleBody(2048, 100, TimeUnit.MILLISECONDS)
    }
}
