/*
 * Stand-in for the remote tunnel edge: a loopback WebSocket server (mockwebserver) at
 * ws://127.0.0.1:<port>/mogent/tunnel/v1 that takes only the `mogent-tunnel.v1` subprotocol,
 * echoes it, and relays the binary frames of each WebSocket to and from a TCP connection to the
 * Host's TLS port on 127.0.0.1, so the TLS session runs end to end between phone and Host.
 */
package stubs.host

import java.io.Closeable
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString.Companion.toByteString

class TunnelEdge(private val hostPort: Int) : Closeable {
    /** WebSockets relayed so far. */
    val relayed = AtomicInteger()

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path != "/mogent/tunnel/v1" || request.getHeader("Sec-WebSocket-Protocol") != "mogent-tunnel.v1") {
                    MockResponse().setResponseCode(404)
                } else {
                    MockResponse().setHeader("Sec-WebSocket-Protocol", "mogent-tunnel.v1").withWebSocketUpgrade(Relay())
                }
        }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }

    val url: String get() = "ws://127.0.0.1:${server.port}/mogent/tunnel/v1"

    override fun close() = server.shutdown()

    private inner class Relay : WebSocketListener() {
        private lateinit var socket: Socket

        override fun onOpen(webSocket: WebSocket, response: Response) {
            relayed.incrementAndGet()
            socket = Socket(InetAddress.getByName("127.0.0.1"), hostPort)
            Thread {
                val buffer = ByteArray(16384)
                try {
                    val input = socket.getInputStream()
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        webSocket.send(buffer.toByteString(0, n))
                    }
                } catch (_: Exception) {
                }
                webSocket.close(1000, null)
            }.apply { isDaemon = true }.start()
        }

        override fun onMessage(webSocket: WebSocket, bytes: okio.ByteString) {
            socket.getOutputStream().write(bytes.toByteArray())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            socket.close()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (::socket.isInitialized) socket.close()
        }
    }
}
