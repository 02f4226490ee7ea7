/*
 * Adapts an OkHttp WebSocket into a java.net.Socket so that socket-based code can run over a
 * tunnel endpoint. connect opens the WebSocket and blocks until the listener reports open or
 * failure. Listener callbacks on the WebSocket thread push binary frames into a bounded queue, and
 * they signal close or failure through shared volatile fields and an EOF marker. The input stream
 * drains that queue chunk by chunk, and the output stream splits writes into frames while waiting
 * whenever too much is queued for sending.
 */
package uts.sdk.modules.mogentDeviceSecure

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.net.SocketException
import java.net.SocketImpl
import java.net.SocketTimeoutException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * WebSocket-backed Socket: binary frames in both directions carry the raw tunnelled bytes;
 * connect/shutdown/close map to the WS handshake, FIN and 1000-close.
 */
class WsTunnelSocket(
  private val outer: OkHttpClient,
  private val endpoint: TunnelEndpoint,
  private val onOpen: () -> Unit,
) : Socket(null as SocketImpl?) {
  /**
   * Holds at most 64 received chunks between the WebSocket thread and the reader, so a slow reader
   * holds up frame delivery.
   */
  private val inbound = LinkedBlockingQueue<ByteArray>(64)
  /**
   * current is the chunk being read and pos is the next unread index in it; read fetches a new
   * chunk from take once pos reaches the chunk's size.
   */
  private var current: ByteArray? = null
  private var pos = 0
  @Volatile private var ws: WebSocket? = null
  @Volatile private var closed = false
  @Volatile private var inShut = false
  @Volatile private var outShut = false
  @Volatile private var connected = false
  @Volatile private var timeoutMs = 0
  @Volatile private var failure: IOException? = null
  /**
   * This is set by onClosing or onClosed. Once it is set, isClosed reports true, and any code
   * other than 1000 turns end of stream into a SocketException.
   */
  @Volatile var closeCode: Int? = null
    private set
  private var remote: InetSocketAddress? = null

  // Called on the WebSocket reader thread; while the inbound queue is full it retries in
  // 100 ms steps and gives up once the socket is closed.
  private fun deliver(chunk: ByteArray) {
    while (!closed && !inbound.offer(chunk, 100, TimeUnit.MILLISECONDS)) {}
  }

  /**
   * Queues the shared EOF_MARK without waiting. take spots it by identity, and a real empty frame
   * can never be mistaken for it because onMessage drops zero-length binary frames.
   */
  private fun markEof() {
    inbound.offer(EOF_MARK)
  }

  // ---- lifecycle -------------------------------------------------------------------------

  override fun bind(bindpoint: SocketAddress?) = Unit

  /**
   * The address argument is only stored for getInetAddress and getPort; the WebSocket URL always
   * comes from the constructor's endpoint.
   */
  override fun connect(endpoint: SocketAddress?, timeout: Int) {
    if (closed) throw SocketException("Socket is closed")
    if (connected) throw SocketException("already connected")
    remote = endpoint as? InetSocketAddress
    val baseTrace = NetDiag.current.get()
    baseTrace?.phase = "tunnel_connect"
    val latch = CountDownLatch(1)
    val req = Request.Builder()
      .url(this.endpoint.url)
      .header("Sec-WebSocket-Protocol", TunnelConfig.PROTOCOL)
      .tag(NetTrace::class.java, baseTrace)
      .build()
    ws = outer.newWebSocket(req, object : WebSocketListener() {
      override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
        // Subprotocol-mismatch guard: a conforming server echoes the subprotocol.
        if (response.header("Sec-WebSocket-Protocol") != TunnelConfig.PROTOCOL) {
          failure = ConnectException("tunnel:tunnel_protocol_mismatch")
          webSocket.cancel()
        }
        // The latch is released on both the success and mismatch paths so connect wakes up; the
        // recorded failure is then rethrown after the await.
        latch.countDown()
      }
      override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        if (bytes.size > 0) deliver(bytes.toByteArray())
      }
      override fun onMessage(webSocket: WebSocket, text: String) {
        // The tunnel is binary-only. A text frame is a desynced protocol, not data:
        // record a failure so the reader throws instead of seeing a clean EOF.
        failure = SocketException("tunnel:tunnel_closed")
        webSocket.close(1003, "text_not_supported")
        markEof()
      }
      override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        closeCode = code
        webSocket.close(1000, null)         // complete the close handshake; drain mid-request
        markEof()                           // frames still in the inbound queue first.
      }
      override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        closeCode = code
        markEof()                           // wake any blocked reader -> EOF
      }
      override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) {
        // The response details are only classified while still connecting; once connected, every
        // failure is reported as tunnel_closed.
        val code = if (connected) "tunnel_closed" else TunnelDiag.classify(
          response?.code,
          response?.header("X-Mogent-Tunnel"),
          TunnelDiag.bodyCode(response),
          t,
        )
        // Before open: ConnectException; on an established socket: SocketException.
        val error = if (connected) SocketException("tunnel:$code") else ConnectException("tunnel:$code")
        error.initCause(t)
        failure = error
        markEof()
        latch.countDown()
      }
    })
    // A timeout of 0, as passed by connect(endpoint), falls back to 10000 ms instead of waiting
    // forever.
    val waitMs = if (timeout > 0) timeout.toLong() else 10_000L
    if (!latch.await(waitMs, TimeUnit.MILLISECONDS)) {
      ws?.cancel()
      throw SocketTimeoutException("tunnel:tunnel_connect_timeout")
    }
    // A failure recorded by the mismatch guard or by onFailure is thrown here, and connected stays
    // false.
    failure?.let { throw it }
    connected = true
    baseTrace?.phase = "ws_open"
    onOpen()
  }

  override fun connect(endpoint: SocketAddress?) = connect(endpoint, 0)

  override fun isBound() = connected
  override fun isConnected() = connected
  /**
   * Also reports closed after the peer has closed or a failure was recorded, even if close was
   * never called.
   */
  override fun isClosed() = closed || closeCode != null || failure != null

  // ---- I/O -------------------------------------------------------------------------------

  private fun take(): ByteArray? {
    // With timeoutMs 120, the polls last about 50, 50 and then roughly 20 ms, and the next pass
    // throws SocketTimeoutException.
    val deadline = if (timeoutMs > 0) System.nanoTime() + timeoutMs * 1_000_000L else Long.MAX_VALUE
    while (true) {
      if (closed) throw SocketException("Socket closed")
      val remainingMs = (deadline - System.nanoTime()) / 1_000_000L
      if (timeoutMs > 0 && remainingMs <= 0) throw SocketTimeoutException("Read timed out")
      // Polls in slices of at most 50 ms so that closed, the deadline, closeCode and failure are
      // rechecked regularly.
      val chunk = inbound.poll(
        if (timeoutMs > 0) remainingMs.coerceAtMost(50).coerceAtLeast(1) else 50,
        TimeUnit.MILLISECONDS,
      )
      if (chunk === EOF_MARK) {               // keep the EOF marker for later readers
        inbound.offer(EOF_MARK)
        return endOfStream()
      }
      if (chunk != null) return chunk
      // This covers a close or failure that is already recorded but whose EOF marker has not been
      // queued yet.
      if (closeCode != null || failure != null) {
        val tail = inbound.poll()             // drain trailing frames before EOF/throw
        if (tail != null && tail !== EOF_MARK) return tail
        return endOfStream()
      }
    }
  }

  /**
   * Any recorded failure is thrown first. A missing code or code 1000 returns null, which read
   * turns into -1, while a code such as 1001 throws.
   */
  private fun endOfStream(): ByteArray? {
    failure?.let { throw it }                 // abnormal close mid body -> mid-request error
    val code = closeCode
    return if (code == null || code == 1000) null else
      throw SocketException("tunnel:tunnel_closed")
  }

  private val input = object : InputStream() {
    override fun read(): Int {
      val b = ByteArray(1)
      // The 0xff mask turns a byte of -1 into 255, so -1 is only returned at end of stream.
      return if (read(b, 0, 1) < 0) -1 else b[0].toInt() and 0xff
    }
    override fun read(b: ByteArray, off: Int, len: Int): Int {
      if (len == 0) return 0
      if (inShut) return -1
      var cur = current
      if (cur == null || pos >= cur.size) {
        // The chunk is replaced only when it is used up, so a short read leaves the rest for the
        // next call.
        cur = take() ?: return -1
        current = cur
        pos = 0
      }
      val n = minOf(len, cur.size - pos)
      System.arraycopy(cur, pos, b, off, n)
      pos += n
      return n
    }
    // Counts only what is left in the current chunk, not chunks still waiting in the queue.
    override fun available(): Int = current?.let { it.size - pos } ?: 0
    override fun close() = this@WsTunnelSocket.close()
  }

  private val output = object : OutputStream() {
    override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
    override fun write(b: ByteArray, off: Int, len: Int) {
      var i = off
      val end = off + len
      while (i < end) {
        if (closed || outShut) throw SocketException("Socket closed")
        failure?.let { throw it }
        val s = ws ?: throw SocketException("not connected")
        // queueSize is OkHttp's count of bytes queued for sending; while it is above 1 MiB the
        // writer polls every 2 ms and stops if the socket is closed.
        while (s.queueSize() > MAX_OUTGOING_QUEUE) {   // backpressure guard
          if (closed) throw SocketException("Socket closed")
          Thread.sleep(2)
        }
        // A 40000-byte write goes out as frames of 16384, 16384 and 7232 bytes.
        val n = minOf(MAX_FRAME, end - i)
        // OkHttp's send returns false once the WebSocket is closing, closed or its outgoing buffer
        // is full.
        if (!s.send(b.toByteString(i, n))) throw SocketException("tunnel:tunnel_closed")
        i += n
      }
    }
    override fun close() = this@WsTunnelSocket.close()
  }

  override fun getInputStream(): InputStream {
    if (closed) throw SocketException("Socket is closed")
    if (!connected) throw SocketException("Socket is not connected")
    return input
  }
  override fun getOutputStream(): OutputStream {
    if (closed) throw SocketException("Socket is closed")
    if (!connected) throw SocketException("Socket is not connected")
    return output
  }

  /**
   * Synchronized together with the closed check, so the close frame is sent only once.
   */
  @Synchronized
  override fun close() {                      // normal 1000 close; cancel if it can't be queued.
    if (closed) return
    closed = true
    ws?.let { if (!it.close(1000, null)) it.cancel() }
    // Clearing the queue and then adding the marker ensures a reader blocked in poll wakes up and
    // ends the stream.
    inbound.clear()
    inbound.offer(EOF_MARK)
  }

  /**
   * Only makes read return -1; incoming frames are still queued.
   */
  override fun shutdownInput() { inShut = true }
  override fun shutdownOutput() { outShut = true; ws?.close(1000, null) }   // FIN -> ws close 1000
  override fun isInputShutdown() = inShut
  override fun isOutputShutdown() = outShut

  override fun setSoTimeout(timeout: Int) { require(timeout >= 0); timeoutMs = timeout }
  override fun getSoTimeout() = timeoutMs

  override fun getInetAddress() = remote?.address
  override fun getPort() = remote?.port ?: 0
  /**
   * With no real local endpoint, the local address is loopback and the local port is -1.
   */
  override fun getLocalAddress(): InetAddress = InetAddress.getLoopbackAddress()
  override fun getLocalPort() = -1
  override fun getLocalSocketAddress(): SocketAddress? = null
  override fun getRemoteSocketAddress(): SocketAddress? = remote

  // No-ops: no TCP underneath.
  override fun setTcpNoDelay(on: Boolean) = Unit
  override fun getTcpNoDelay() = true
  override fun setSoLinger(on: Boolean, linger: Int) = Unit
  override fun getSoLinger() = -1
  override fun setKeepAlive(on: Boolean) = Unit
  override fun getKeepAlive() = false
  override fun setReuseAddress(on: Boolean) = Unit
  override fun getReuseAddress() = false
  override fun setSendBufferSize(size: Int) = Unit
  /**
   * The buffer sizes always report a fixed 64 KiB, whatever the setters were given.
   */
  override fun getSendBufferSize() = 64 * 1024
  override fun setReceiveBufferSize(size: Int) = Unit
  override fun getReceiveBufferSize() = 64 * 1024
  override fun setTrafficClass(tc: Int) = Unit
  override fun getTrafficClass() = 0
  override fun setOOBInline(on: Boolean) = Unit
  override fun getOOBInline() = false

  /**
   * The Nothing return type tells the compiler this call always throws.
   */
  override fun sendUrgentData(data: Int): Nothing = throw SocketException("urgent data unsupported")

  override fun toString() = "WsTunnelSocket[connected=$connected, closed=$closed, closeCode=$closeCode]"

  private companion object {
    /**
     * MAX_FRAME limits each outgoing binary frame, and MAX_OUTGOING_QUEUE is the number of queued
     * bytes above which writes wait.
     */
    const val MAX_FRAME = 16384
    const val MAX_OUTGOING_QUEUE = 1_048_576L
    /**
     * This is a unique array instance compared with ===, so only this object marks end of stream
     * in the queue.
     */
    val EOF_MARK = ByteArray(0)
  }
}
