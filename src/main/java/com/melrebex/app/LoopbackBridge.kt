/*
 * Serves byte-addressable sources to HTTP clients on the loopback interface. open registers a
 * source under a random hex token and, if needed, starts a listening socket plus a daemon thread
 * pool; the accept loop hands each connection to answer. answer parses one request head, resolves
 * the token (expiring it after maxAgeMs), reads any Range header through parseRange and streams
 * the chosen byte span with copy before the connection closes. The synchronized methods own server
 * and workers, while entries is a concurrent map also read and pruned from worker threads.
 */
package com.melrebex.app

import java.io.BufferedInputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 把 [Source] 包成一个只听 127.0.0.1 的最小 HTTP/1.1 + Range 端点，
 * 在随机端口上按需启动，最后一条流关闭后停止监听。
 *
 * 每条流用一枚不透明的随机 token；超过 [maxAgeMs] 的 token 会被回收，
 * 之后的请求得到 404。只支持 GET 与 HEAD。
 */
class LoopbackBridge(
  private val maxAgeMs: Long = MAX_AGE_MS,
  private val clock: () -> Long = System::currentTimeMillis,
) : Closeable {

  /** 一个可按字节偏移读取的输入。 */
  interface Source : Closeable {
    val length: Long
    fun read(offset: Long, buffer: ByteArray, length: Int): Int
  }

  /**
   * openedAt is the clock value at registration, so a token's age counts from open, not from its
   * last request.
   */
  private class Entry(
    val source: Source,
    val contentType: String,
    val openedAt: Long,
  )

  private var server: ServerSocket? = null
  private var workers: ExecutorService? = null
  /**
   * Keyed by the 32-hex-digit token; changed both under the bridge lock and from worker threads
   * through entryFor.
   */
  private val entries = ConcurrentHashMap<String, Entry>()
  private val random = SecureRandom()

  /** 登记一枚 token 并在其下把 [source] 暴露为一个 http URL。 */
  @Synchronized
  fun open(source: Source, contentType: String): String {
    // Pruning here closes the sources of stale tokens even if no client ever requests them again.
    dropExpired()
    // Only the first open after a stop binds a socket, so the port can differ between stop/start
    // cycles.
    val listener = server ?: listen()
    val token = newToken()
    entries[token] = Entry(source, contentType, clock())
    return "http://$HOST:${listener.localPort}/$token"
  }

  /** 释放一枚 token 的源，最后一枚释放后停止监听。幂等。 */
  @Synchronized
  fun close(url: String) {
    // The token is the last path segment, matching what open appended; unknown tokens are ignored,
    // so repeated calls do nothing further.
    val token = url.substringAfterLast('/')
    entries.remove(token)?.also { closeQuietly(it.source) }
    if (entries.isEmpty()) stopListening()
  }

  /** 全部拆掉。 */
  @Synchronized
  override fun close() {
    // Keys are copied first so removal never runs while iterating the live key set.
    for (token in entries.keys.toList()) entries.remove(token)?.also { closeQuietly(it.source) }
    stopListening()
  }

  @get:Synchronized
  val isListening: Boolean get() = server != null

  /** 桥当前绑着的地址，不在跑时为空。永远是环回。 */
  @Synchronized
  fun boundAddress(): InetAddress? = server?.inetAddress

  private fun listen(): ServerSocket {
    // Port 0 lets the OS pick a free port; up to 16 connections may wait to be accepted.
    val socket = ServerSocket(0, 16, InetAddress.getByName(HOST))
    // Daemon threads keep the pool from holding the JVM open.
    val pool = Executors.newCachedThreadPool { Thread(it, "loopback-bridge").apply { isDaemon = true } }
    server = socket
    workers = pool
    // The accept loop occupies one pool thread and captures the local socket, so it ends when
    // stopListening closes that socket and accept throws SocketException.
    pool.execute {
      while (!socket.isClosed) {
        val client = try {
          socket.accept()
        } catch (_: SocketException) {
          return@execute
        } catch (_: IOException) {
          continue
        }
        // After shutdownNow the pool rejects new tasks; the accepted client is then closed here.
        try {
          pool.execute { client.use { answerSafely(it) } }
        } catch (_: Exception) {
          closeQuietly(client)
        }
      }
    }
    return socket
  }

  private fun stopListening() {
    server?.let { closeQuietly(it) }
    server = null
    // Both fields are cleared so the next open starts a fresh socket and pool.
    workers?.shutdownNow()
    workers = null
  }

  private fun newToken(): String {
    val bytes = ByteArray(16).also(random::nextBytes)
    // 16 random bytes become 32 lowercase hex digits; masking with 0xff keeps negative bytes from
    // printing sign-extended.
    return bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
  }

  private fun entryFor(token: String): Entry? {
    val entry = entries[token] ?: return null
    // Strictly greater, so a token exactly maxAgeMs old still resolves: opened at 1000 with
    // maxAgeMs 500, clock 1500 serves, 1501 returns null.
    if (clock() - entry.openedAt > maxAgeMs) {
      // The two-argument remove succeeds only for a caller still seeing this entry, so concurrent
      // expiries close the source at most once.
      if (entries.remove(token, entry)) closeQuietly(entry.source)
      return null
    }
    return entry
  }

  private fun dropExpired() {
    for (token in entries.keys.toList()) entryFor(token)
  }

  private fun answerSafely(client: Socket) {
    try {
      answer(client)
    } catch (_: Exception) {
      // 坏对端不能拖垮桥。
    }
  }

  private fun answer(client: Socket) {
    // Each read blocks at most 15 s, so a silent client cannot hold a worker indefinitely.
    client.soTimeout = READ_TIMEOUT_MS
    val input = BufferedInputStream(client.getInputStream())
    val output = client.getOutputStream()

    val head = readHead(input) ?: return
    val requestLine = head.first().split(" ")
    // The request line must split on single spaces into exactly three parts; the version is not
    // checked.
    if (requestLine.size != 3) return reply(output, 400, "Bad Request")
    val (method, path) = requestLine
    // The query and leading slash are stripped: "/ab12?x=1" yields token "ab12".
    val token = path.substringBefore('?').removePrefix("/")

    if (method != "GET" && method != "HEAD") {
      return reply(output, 405, "Method Not Allowed", listOf("Allow: GET, HEAD"))
    }
    // The method is checked first, so a POST to an unknown token gets 405, not 404.
    val entry = entryFor(token) ?: return reply(output, 404, "Not Found")

    val rangeHeader = head.drop(1).firstOrNull { it.startsWith("range:", ignoreCase = true) }
    val media = entry.source
    val total = media.length
    // Example: "bytes=100-199" with total 1000 gives Part(100, 199), sent as 206 with
    // Content-Length 100 and Content-Range bytes 100-199/1000.
    when (val range = parseRange(rangeHeader?.substringAfter(':')?.trim(), total)) {
      is Range.Unsatisfiable ->
        return reply(output, 416, "Range Not Satisfiable", listOf("Content-Range: bytes */$total"))
      null -> {
        // For an empty source end is -1, so copy writes nothing and Content-Length is 0.
        val end = total - 1
        writeHead(
          output, 200, "OK",
          listOf("Content-Type: ${entry.contentType}", "Content-Length: $total", "Accept-Ranges: bytes", "Cache-Control: no-store"),
        )
        // HEAD gets the same headers but no body.
        if (method == "GET") copy(media, 0, end, output)
      }
      is Range.Part -> {
        writeHead(
          output, 206, "Partial Content",
          listOf(
            "Content-Type: ${entry.contentType}",
            "Content-Length: ${range.end - range.start + 1}",
            "Accept-Ranges: bytes",
            "Cache-Control: no-store",
            "Content-Range: bytes ${range.start}-${range.end}/$total",
          ),
        )
        if (method == "GET") copy(media, range.start, range.end, output)
      }
    }
    output.flush()
  }

  /**
   * Reads byte by byte, dropping CR and splitting on LF, until a blank line; each byte becomes one
   * char. Returns null on EOF, read error, a head over 8192 bytes, or a blank line before any
   * request line.
   */
  private fun readHead(input: InputStream): List<String>? {
    val lines = ArrayList<String>()
    val current = StringBuilder()
    var bytes = 0
    while (true) {
      val next = try { input.read() } catch (_: IOException) { return null }
      if (next < 0) return null
      if (++bytes > MAX_HEAD_BYTES) return null
      if (next == '\n'.code) {
        if (current.isEmpty()) return lines.ifEmpty { null }
        lines.add(current.toString())
        current.setLength(0)
      } else if (next != '\r'.code) {
        current.append(next.toChar())
      }
    }
  }

  private fun copy(source: Source, start: Long, end: Long, output: OutputStream) {
    val buffer = ByteArray(BUFFER_BYTES)
    var offset = start
    while (offset <= end) {
      // Asks for at most one buffer and never past end: range 0-299999 reads 262144 then 37856
      // bytes.
      val ask = minOf(buffer.size.toLong(), end - offset + 1).toInt()
      val read = try {
        source.read(offset, buffer, ask)
      } catch (_: Exception) {
        -1
      }
      // A zero, negative or thrown read stops the copy, and the connection then closes.
      if (read <= 0) return
      output.write(buffer, 0, read)
      offset += read.toLong()
    }
  }

  private fun writeHead(output: OutputStream, status: Int, reason: String, headers: List<String>) {
    val text = buildString {
      append("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n")
      // Every response closes the connection, so each socket serves one request.
      for (header in headers + "Connection: close") append(header).append("\r\n")
      append("\r\n")
    }
    output.write(text.toByteArray(Charsets.US_ASCII))
  }

  private fun reply(output: OutputStream, status: Int, reason: String, headers: List<String> = emptyList()) {
    // Error replies have no body, hence the zero length.
    writeHead(output, status, reason, headers + "Content-Length: 0")
    output.flush()
  }

  private fun closeQuietly(thing: Closeable) {
    try {
      thing.close()
    } catch (_: Exception) {
    }
  }

  sealed class Range {
    data class Part(val start: Long, val end: Long) : Range()
    object Unsatisfiable : Range()
  }

  companion object {
    /** 只听环回：对 LAN 是不可达的。 */
    private const val HOST = "127.0.0.1"

    /** URL 寿命的上限。 */
    const val MAX_AGE_MS = 12 * 60 * 60 * 1000L

    private const val READ_TIMEOUT_MS = 15_000
    private const val MAX_HEAD_BYTES = 8_192
    private const val BUFFER_BYTES = 256 * 1024

    /**
     * 把一条 `Range` 头取成一个闭区间。三种合法形式——`a-b`、开放的 `a-`、
     * 后缀 `-n`。空头或残缺头返回空，`bytes=-` 没有
     * 告诉我们任何东西，硬读成"给我所有字节"只会把它默默做错。
     */
    fun parseRange(header: String?, total: Long): Range? {
      val spec = header ?: return null
      // Only a single range in the bytes unit matches; lists such as "bytes=0-1,5-9" or other
      // units fall back to a full 200 response.
      val match = Regex("""^bytes=(\d*)-(\d*)$""").matchEntire(spec.trim()) ?: return null
      val (rawStart, rawEnd) = match.destructured
      if (rawStart.isEmpty() && rawEnd.isEmpty()) return null

      if (rawStart.isEmpty()) {
        // 后缀：最后 n 个字节。
        val suffix = rawEnd.toLongOrNull() ?: return null
        // Example: "bytes=-300" with total 1000 gives Part(700, 999); "bytes=-5000" clamps to
        // Part(0, 999).
        if (suffix == 0L || total == 0L) return Range.Unsatisfiable
        return Range.Part(maxOf(0L, total - suffix), total - 1)
      }
      val start = rawStart.toLongOrNull() ?: return null
      // total 1000 and "bytes=1000-" gives 416.
      if (start >= total) return Range.Unsatisfiable
      // Numbers too large for Long parse to null, so the whole body is sent.
      val end = if (rawEnd.isEmpty()) total - 1 else rawEnd.toLongOrNull() ?: return null
      // A reversed range such as "bytes=9-5" is treated as no Range and yields 200.
      if (end < start) return null
      // An end past the source is clamped: "bytes=0-1999" with total 1000 gives Part(0, 999).
      return Range.Part(start, minOf(end, total - 1))
    }
  }
}
