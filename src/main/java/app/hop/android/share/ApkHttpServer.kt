/*
 * Serves one APK file and two HTML pages over HTTP/1.1, answering exactly one request per
 * connection. start() binds an ephemeral port, creates a worker pool and a timer thread, and
 * launches an accept thread that passes each socket to a worker. The worker's handle() reads the
 * request head, parses it, applies the per-IP rate limit, and dispatches to the index page, the
 * APK or a 404. The open-socket set, the transfer map and the download counter are shared by the
 * accept thread, the workers and the timer. stop() is reached from the caller, the lifetime timer
 * or an accept failure, and only its first call takes effect.
 */
package app.hop.android.share

import java.io.BufferedOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.collections.ArrayDeque

/**
 * Tiny HTTP server for the "share the HOP app" feature.
 *
 * Protections:
 *  - connection floods / slowloris: bounded connection count, short header timeout,
 *    forced-close idle timeout;
 *  - resource exhaustion: hard wall-clock lifetime, max concurrent downloads,
 *    per-client request rate limit;
 *  - oversized/garbage requests: bounded head size, strict request-line parsing,
 *    fixed output set (only "/", "/HOP.apk" → else 404 — nothing else is ever
 *    served, no directory traversal possible by construction);
 *  - sniffing hints: no-store, nosniff, no-referrer, restrictive CSP.
 *
 * Concurrency model is a fixed worker pool fed by one accept thread — worst case is
 * `maxConnections` threads parked on sockets.
 */
class ApkHttpServer(
    private val apk: File,
    private val apkFileName: String,
    private val pages: Pages,
    private val bind: InetAddress,
    private val config: Config = Config(),
    private val listener: Listener = object : Listener {},
) {

    // With the defaults, the lifetime is 15 × 60 × 1000 = 900 000 ms.
    data class Config(
        /** Hard wall-clock lifetime of the whole server; then it stops itself. */
        val lifetimeMs: Long = 15 * 60 * 1000L,
        /** Concurrent APK transfers. */
        val maxConcurrentDownloads: Int = 3,
        /** Total open connections (accepted but not yet closed). */
        val maxConnections: Int = 12,
        /** Requests per client IP per rolling minute. */
        val requestsPerMinute: Int = 30,
        /** Max time to receive the request head. */
        val headerTimeoutMs: Int = 10_000,
        /** Max idle time during a download transfer (kills stalled receivers). */
        val stallMs: Long = 60_000,
    )

    // STOPPED comes from the public stop(), TIMEOUT from the lifetime timer, and FAILED from an
    // accept error that occurs while the server is not already stopping.
    enum class StopReason { STOPPED, TIMEOUT, FAILED }

    /** Supplies the two HTML documents the server serves. */
    interface Pages {
        /** The landing/instructions document; may use [acceptLanguage] for the UI language. */
        fun index(acceptLanguage: String?): String
        /**
         * Served with status 503 when every download slot is taken.
         */
        fun busy(acceptLanguage: String?): String
    }

    // The callbacks run on worker or timer threads, and any exception they throw is discarded
    // through runCatching.
    interface Listener {
        fun onDownloadStarted() {}
        fun onDownloadFinished(complete: Boolean) {}
        fun onStopped(reason: StopReason) {}
    }

    // running only goes from false to true, except after a failed bind; stopped is set once.
    // isRunning() is therefore true only between start() and the first stop().
    private val running = AtomicBoolean(false)
    private val stopped = AtomicBoolean(false)
    private var server: ServerSocket? = null
    private var acceptThread: Thread? = null
    private var workers: ExecutorService? = null
    private var timer: ScheduledExecutorService? = null
    // The absolute epoch time in milliseconds at which the lifetime timer fires; it is 0 before
    // start().
    @Volatile var deadline: Long = 0L
        private set

    // Holds sockets from accept until the finally block in handle(); acceptLoop compares its size
    // against maxConnections.
    private val open: MutableSet<Socket> = ConcurrentHashMap.newKeySet()
    // Only sockets currently sending the APK body are kept here, so cutStalled never closes idle
    // page requests.
    private val transfers = ConcurrentHashMap<Socket, Long>() // socket → last-progress ms
    private val downloadsNow = AtomicInteger(0)
    private val requestLog = ConcurrentHashMap<InetAddress, ArrayDeque<Long>>()
    val completedDownloads = AtomicInteger(0)

    val activeDownloads: Int get() = downloadsNow.get()

    /** Binds a fresh port and starts serving. Returns the bound port. */
    fun start(): Int {
        // Only a failed bind resets running, so an instance can't be started again after stop().
        check(running.compareAndSet(false, true)) { "already started" }
        // Binding to port 0 lets the OS pick a free port; 16 is the accept backlog.
        val ss = ServerSocket()
        ss.reuseAddress = true
        try {
            ss.bind(InetSocketAddress(bind, 0), 16)
        } catch (e: Exception) {
            runCatching { ss.close() }
            running.set(false)
            throw e
        }
        server = ss
        // The pool has one thread per allowed connection, so any socket that passes the cap in
        // acceptLoop can get a thread.
        workers = Executors.newFixedThreadPool(config.maxConnections) { r ->
            Thread(r, "hop-share-http").apply { isDaemon = true }
        }
        val t = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "hop-share-timer").apply { isDaemon = true }
        }
        timer = t
        deadline = System.currentTimeMillis() + config.lifetimeMs
        t.schedule({ stop(StopReason.TIMEOUT) }, config.lifetimeMs, TimeUnit.MILLISECONDS)
        // Per-transfer idle watchdog: cut stalled downloads so a stuck receiver
        // can't pin a worker thread for the whole lifetime.
        t.scheduleWithFixedDelay({ cutStalled() }, 1, 1, TimeUnit.SECONDS)
        acceptThread = Thread({ acceptLoop(ss) }, "hop-share-accept").apply {
            isDaemon = true
            start()
        }
        return ss.localPort
    }

    val port: Int
        get() = server?.localPort ?: -1

    val address: InetAddress? get() = server?.inetAddress

    fun isRunning() = running.get() && !stopped.get()

    fun stop() = stop(StopReason.STOPPED)

    private fun stop(reason: StopReason) {
        // compareAndSet lets exactly one caller run the shutdown, whichever of the three triggers
        // arrives first.
        if (!stopped.compareAndSet(false, true)) return
        runCatching { server?.close() }
        // Closing the sockets makes workers blocked in read or write throw, which sends them into
        // handle's finally block.
        for (s in open) runCatching { s.close() }
        open.clear()
        transfers.clear()
        workers?.shutdownNow()
        timer?.shutdownNow()
        runCatching { listener.onStopped(reason) }
    }

    private fun acceptLoop(ss: ServerSocket) {
        // When stop() closes the server socket, accept throws; stopped is already true at that
        // point, so the loop exits without reporting FAILED.
        while (!stopped.get()) {
            val s = try {
                ss.accept()
            } catch (e: Exception) {
                if (!stopped.get()) stop(StopReason.FAILED)
                return
            }
            // Over the cap, the connection is closed with no reply. With 12 sockets open, the 13th
            // is closed at once.
            if (stopped.get() || open.size >= config.maxConnections) {
                runCatching { s.close() }
                continue
            }
            open.add(s)
            try {
                // After shutdownNow, execute throws; the catch then removes the socket so it no
                // longer counts against the cap.
                workers?.execute { handle(s) } ?: s.close()
            } catch (e: Exception) {
                open.remove(s)
                runCatching { s.close() }
            }
        }
    }

    // Checked once per second, so a transfer with no progress since t is closed between t+60 s and
    // about t+61 s. Closing the socket makes the sender's write fail, and handle's finally then
    // removes the entry.
    private fun cutStalled() {
        val now = System.currentTimeMillis()
        for ((s, last) in transfers) {
            if (now - last > config.stallMs) runCatching { s.close() }
        }
    }

    // ── Request handling ──

    private fun handle(socket: Socket) {
        try {
            // This timeout affects reads only, so it bounds readHead. Slow APK writes are bounded
            // by the stall watchdog instead.
            socket.soTimeout = config.headerTimeoutMs
            socket.tcpNoDelay = true
            val input = socket.inputStream
            // A SocketTimeoutException is not a SocketException, so a timeout escapes readHead and
            // ends in the catch below.
            val head = readHead(input) ?: return // slow/garbage → drop silently
            val out = BufferedOutputStream(socket.outputStream, 64 * 1024)
            val request = parse(head) ?: run {
                simple(out, 400, "Bad Request")
                return
            }
            // The rate check runs after parsing, so 400 responses use none of a client's budget.
            if (!allowed(socket.inetAddress)) {
                simple(out, 429, "Too Many Requests", "Retry-After: 60\r\n")
                return
            }
            val headOnly = request.method == "HEAD"
            if (request.method != "GET" && !headOnly) {
                simple(out, 405, "Method Not Allowed", "Allow: GET, HEAD\r\n")
                return
            }
            // Paths match exactly after the query has been stripped, so "/?lang=x" gets the index.
            // The empty path that parse returns for non-slash targets falls to 404.
            when (request.path) {
                "/" -> html(out, 200, "OK", pages.index(request.acceptLanguage), headOnly)
                APK_PATH -> sendApk(socket, out, headOnly, request.acceptLanguage)
                else -> simple(out, 404, "Not Found")
            }
        } catch (_: Exception) {
            // Broken pipe / client hang-up: nothing to do, just clean up.
        } finally {
            // The socket is removed from both collections before closing, which frees its
            // connection slot even when the request failed.
            transfers.remove(socket)
            open.remove(socket)
            runCatching { socket.close() }
        }
    }

    private fun sendApk(
        socket: Socket,
        out: OutputStream,
        headOnly: Boolean,
        acceptLanguage: String?,
    ) {
        val length = apk.length()
        // A HEAD request sends only the headers and takes no download slot.
        if (headOnly) {
            out.write(apkHeaders(length))
            out.flush()
            return
        }
        // Reserves a slot with compare-and-set without exceeding the limit. With a limit of 3, if
        // two threads both see 2, one sets 3; the other retries, sees 3, and falls through to the
        // 503 reply.
        while (true) {
            val current = downloadsNow.get()
            if (current >= config.maxConcurrentDownloads) break
            if (downloadsNow.compareAndSet(current, current + 1)) {
                var complete = false
                try {
                    runCatching { listener.onDownloadStarted() }
                    // The entry is registered before the header write, so the watchdog covers a
                    // receiver that stalls from the first byte.
                    transfers[socket] = System.currentTimeMillis()
                    out.write(apkHeaders(length))
                    var sent = 0L
                    val buf = ByteArray(64 * 1024)
                    apk.inputStream().use { fin ->
                        while (sent < length) {
                            // Each read asks for at most the remaining byte count, so no more than
                            // the declared Content-Length is sent.
                            val n = fin.read(buf, 0, minOf(buf.size.toLong(), length - sent).toInt())
                            // On an early end of file, sent stays below length, so the download is
                            // reported as incomplete.
                            if (n < 0) break
                            out.write(buf, 0, n)
                            sent += n
                            transfers[socket] = System.currentTimeMillis()
                        }
                    }
                    out.flush()
                    complete = sent == length
                    if (complete) completedDownloads.incrementAndGet()
                } finally {
                    // The slot is released and the listener notified even when a write throws; the
                    // exception still propagates to handle.
                    downloadsNow.decrementAndGet()
                    runCatching { listener.onDownloadFinished(complete) }
                }
                return
            }
        }
        html(out, 503, "Service Unavailable", pages.busy(acceptLanguage), false, "Retry-After: 30\r\n")
    }

    // The file name is inserted into the header as given and encoded as ISO-8859-1.
    private fun apkHeaders(length: Long): ByteArray {
        val head = buildString {
            append("HTTP/1.1 200 OK\r\n")
            append("Content-Type: ${ShareText.APK_MIME}\r\n")
            append("Content-Length: $length\r\n")
            append("Content-Disposition: attachment; filename=\"$apkFileName\"\r\n")
            append(COMMON)
            append("\r\n")
        }
        return head.toByteArray(Charsets.ISO_8859_1)
    }

    // For HEAD, the body is omitted but Content-Length still reports the full body size.
    private fun html(out: OutputStream, code: Int, reason: String, body: String, headOnly: Boolean, extra: String = "") {
        val bytes = body.toByteArray(Charsets.UTF_8)
        val head = buildString {
            append("HTTP/1.1 $code $reason\r\n")
            append("Content-Type: text/html; charset=utf-8\r\n")
            append("Content-Length: ${bytes.size}\r\n")
            append("Content-Security-Policy: default-src 'none'; style-src 'unsafe-inline'; img-src data:; form-action 'none'; frame-ancestors 'none'\r\n")
            append(extra)
            append(COMMON)
            append("\r\n")
        }
        out.write(head.toByteArray(Charsets.ISO_8859_1))
        if (!headOnly) out.write(bytes)
        out.flush()
    }

    // The short plain-text body is written even for HEAD requests.
    private fun simple(out: OutputStream, code: Int, reason: String, extra: String = "") {
        val bytes = "$code $reason\n".toByteArray(Charsets.ISO_8859_1)
        val head = buildString {
            append("HTTP/1.1 $code $reason\r\n")
            append("Content-Type: text/plain; charset=utf-8\r\n")
            append("Content-Length: ${bytes.size}\r\n")
            append(extra)
            append(COMMON)
            append("\r\n")
        }
        out.write(head.toByteArray(Charsets.ISO_8859_1))
        out.write(bytes)
        out.flush()
    }

    // A sliding 60-second window per IP. Timestamps older than a minute are dropped first, and
    // rejected requests are not logged. With a limit of 30 and 30 requests in the last minute, the
    // 31st gets 429 until the oldest one ages out.
    private fun allowed(client: InetAddress): Boolean {
        val now = System.currentTimeMillis()
        val log = requestLog.computeIfAbsent(client) { ArrayDeque() }
        // One IP can have several connections at once, and ArrayDeque is not thread-safe, so each
        // deque is locked.
        synchronized(log) {
            while (log.isNotEmpty() && now - log.first() > 60_000) log.removeFirst()
            if (log.size >= config.requestsPerMinute) return false
            log.addLast(now)
            return true
        }
    }

    class Request(val method: String, val path: String, val acceptLanguage: String?)

    companion object {
        const val APK_PATH = "/HOP.apk"
        private const val MAX_HEAD = 8192
        /**
         * Appended to every response. "Connection: close" matches the single-request-per-socket
         * handling.
         */
        private const val COMMON =
            "Cache-Control: no-store\r\n" +
            "X-Content-Type-Options: nosniff\r\n" +
            "Referrer-Policy: no-referrer\r\n" +
            "Connection: close\r\n"

        /** Reads bytes until CRLFCRLF or [MAX_HEAD]; null on end of stream, socket error or overflow. */
        internal fun readHead(input: InputStream): String? {
            // Reading one byte at a time stops exactly at the blank line; the loop ends when 8192
            // bytes have arrived without one.
            val buf = ByteArray(MAX_HEAD)
            var len = 0
            while (len < MAX_HEAD) {
                val b = try {
                    input.read()
                } catch (_: SocketException) {
                    return null
                }
                if (b < 0) return null
                buf[len++] = b.toByte()
                if (len >= 4 &&
                    buf[len - 4] == '\r'.code.toByte() && buf[len - 3] == '\n'.code.toByte() &&
                    buf[len - 2] == '\r'.code.toByte() && buf[len - 1] == '\n'.code.toByte()
                ) {
                    return String(buf, 0, len, Charsets.ISO_8859_1)
                }
            }
            return null
        }

        /** Strict request-line parsing. */
        internal fun parse(head: String): Request? {
            // For example, "GET /HOP.apk?v=2 HTTP/1.1" yields method GET and path /HOP.apk. A
            // double space produces more than three parts, and the request is rejected. The method
            // is not checked here; handle() does that.
            val lines = head.split("\r\n")
            val parts = lines.first().split(' ')
            if (parts.size != 3 || !parts[2].startsWith("HTTP/1.")) return null
            val path = if (parts[1].startsWith("/")) parts[1].substringBefore('?').substringBefore('#') else return Request(parts[0], "", null)
            // Takes the first Accept-Language header only, matched case-insensitively, trimmed and
            // cut to 200 characters.
            val acceptLanguage = lines.drop(1)
                .firstOrNull { it.startsWith("accept-language:", ignoreCase = true) }
                ?.substringAfter(':')?.trim()?.take(200)
            return Request(parts[0], path, acceptLanguage)
        }
    }
}
