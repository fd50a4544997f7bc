/*
 * Runs mesh links over TCP sockets and serves them to a StreamTransport through a StreamPort
 * adapter, which handles framing and link bookkeeping. Sockets come from the listener, from
 * static-peer dials on a one-second timer, from connectTo and from adopt. Each socket passes
 * through open, which registers a Conn, reports it opened and starts one reader and one writer
 * daemon thread. The reader forwards bytes and refreshes heardAt, and the writer drains the link's
 * queue and answers each token. Links are ended through closeConn, which runs once per link, fails
 * queued writes and frees a static peer for redialing.
 */
package app.hop.transport.tcp

import app.hop.core.model.TransportKind
import app.hop.runtime.MeshTransport
import app.hop.runtime.StreamEvents
import app.hop.runtime.StreamPort
import app.hop.runtime.StreamTransport
import app.hop.runtime.TransportCallbacks
import app.hop.runtime.TransportHealth
import app.hop.runtime.TransportMetrics
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Mesh links over TCP, one [app.hop.core.protocol.FrameCodec] frame per packet (framing is
 * [StreamTransport]'s). Listens on [port] when given, dials [staticPeers] again and again with a
 * [ReconnectBackoff] each, dials on demand ([connectTo]) and takes over sockets connected
 * elsewhere ([adopt]). With [sslFactory] every dialed socket is wrapped in TLS. A link that
 * hears nothing for [Limits.idleLimitMs] is dropped.
 *
 * Link ids are `"$id:<n>"`.
 */
class TcpTransport(
    /** Port to listen on; null listens nowhere. */
    private val port: Int?,
    override val id: String,
    override val kind: TransportKind,
    override val metrics: TransportMetrics = TransportMetrics(50_000, 10, 3, 8),
    /** Peers dialed for as long as the transport runs. */
    staticPeers: List<InetSocketAddress> = emptyList(),
    /** Wraps every dialed socket in TLS when set. */
    private val sslFactory: SSLSocketFactory? = null,
    private val limits: Limits = Limits.PHONE,
) : MeshTransport {

    /**
     * connectTimeoutMs bounds both the TCP connect and the TLS handshake in dial.
     */
    data class Limits(
        val connectTimeoutMs: Int = 10_000,
        /** A link silent this long is dropped. */
        val idleLimitMs: Long = 120_000,
    ) {
        companion object {
            val PHONE = Limits()
        }
    }

    /**
     * Outcome handed to connectTo's callback. AlreadyConnected needs the host to resolve and a
     * live link whose remote address and port both match.
     */
    sealed class DialResult {
        object Connected : DialResult()
        object AlreadyConnected : DialResult()
        object NotRunning : DialResult()
        class Failed(val error: Throwable) : DialResult()
    }

    /** A dial that failed, and at which stage: "tcp" (connect) or "tls" (handshake). */
    class Failure(val error: Throwable, val stage: String, val port: Int)

    /**
     * Written from any dial thread: set on each failed dial, cleared by the next successful one,
     * and shown by health.
     */
    @Volatile var lastFailure: Failure? = null
        private set

    val linkCount: Int get() = conns.size

    private val idleDropCount = AtomicLong()
    /** Links dropped for silence. */
    val idleDrops: Long get() = idleDropCount.get()

    /**
     * State for one static peer. dialing stops the next tick from starting a second dial thread
     * while one is still running, and conn stays non-null while a link is up.
     */
    private inner class Peer(val address: InetSocketAddress) {
        val backoff = ReconnectBackoff()
        @Volatile var conn: Conn? = null
        @Volatile var dialing = false
        @Volatile var error: Throwable? = null
    }

    /**
     * closed flips exactly once and gates closeConn. Each queued write carries StreamTransport's
     * token, so every write is answered by one onWritten.
     */
    private inner class Conn(val connId: String, val socket: Socket, val peer: Peer?) {
        val upAt = now()
        @Volatile var heardAt = upAt
        val writes = LinkedBlockingQueue<Pair<ByteArray, Long>>()
        val closed = AtomicBoolean(false)
    }

    private val peers = staticPeers.map { Peer(it) }
    private val conns = ConcurrentHashMap<String, Conn>()
    /**
     * Link numbers start at 1 and are never reused within this instance.
     */
    private val seq = AtomicLong()
    @Volatile private var running = false
    @Volatile private var events: StreamEvents? = null
    @Volatile private var server: ServerSocket? = null
    @Volatile private var listenError: Throwable? = null
    @Volatile private var timer: ScheduledExecutorService? = null

    /**
     * The socket side StreamTransport drives: it receives the events sink, queues writes and
     * closes links.
     */
    private val sockets = object : StreamPort {
        override fun start(events: StreamEvents) {
            this@TcpTransport.events = events
        }

        // A write to an unknown or closing link fails at once instead of being queued.
        override fun write(connId: String, data: ByteArray, token: Long) {
            val conn = conns[connId]
            if (conn == null || conn.closed.get()) {
                events?.onWritten(connId, token, false)
                return
            }
            conn.writes.put(data to token)
            // Closed meanwhile: the close may have drained the queue before this put.
            if (conn.closed.get()) failWrites(conn)
        }

        override fun close(connId: String) {
            conns[connId]?.let { closeConn(it) }
        }

        // Snapshots the links first, because closeConn removes map entries while the sweep runs.
        override fun stop() {
            conns.values.toList().forEach { closeConn(it) }
        }
    }

    /**
     * send and close are passed straight to this.
     */
    private val stream = StreamTransport(id, kind, metrics, sockets)

    override fun isAvailable(): Boolean = true

    /**
     * The stream is started before running is set and before the listener and timer exist, so no
     * link opens ahead of it. runCatching keeps one failing tick from cancelling the fixed-delay
     * schedule, whose first run is immediate.
     */
    @Synchronized
    override fun start(callbacks: TransportCallbacks) {
        if (running) return
        listenError = null
        stream.start(callbacks)
        running = true
        // A failed bind only records listenError; start still succeeds and the dials still run.
        if (port != null) listen(port)
        timer = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "hop-tcp-$id").apply { isDaemon = true }
        }.apply {
            scheduleWithFixedDelay({ runCatching { dialPeers(); checkStalled() } }, 0, TICK_MS, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * running is cleared first, so the accept loop, dialPeers and open stop admitting links.
     * Closing the server unblocks a pending accept.
     */
    @Synchronized
    override fun stop() {
        if (!running) return
        running = false
        timer?.shutdownNow()
        timer = null
        runCatching { server?.close() }
        server = null
        stream.stop()
    }

    override fun send(linkId: String, sendId: Long, bytes: ByteArray) = stream.send(linkId, sendId, bytes)

    override fun close(linkId: String) = stream.close(linkId)

    /**
     * Reported healthy unless the transport is running with a failed listen; for example
     * "listening :7700 · 2 links · last tls failure: SSLHandshakeException".
     */
    override fun health(): TransportHealth {
        val listening = port?.let { p -> listenError?.let { "listen :$p failed (${it.javaClass.simpleName})" } ?: "listening :$p" }
        val failure = lastFailure?.let { "last ${it.stage} failure: ${it.error.javaClass.simpleName}" }
        return TransportHealth(
            !running || listenError == null,
            listOfNotNull(listening, "$linkCount links", failure).joinToString(" · "),
        )
    }

    /** Dials host:port once; [onResult] gets the outcome on the dial thread. */
    fun connectTo(host: String, port: Int, onResult: ((DialResult) -> Unit)? = null) {
        if (!running) {
            onResult?.invoke(DialResult.NotRunning)
            return
        }
        background("hop-tcp-dial") {
            val result = try {
                // If resolution fails, the duplicate check is skipped; dial then resolves again
                // and returns that error as Failed, stage "tcp".
                val known = runCatching { InetAddress.getByName(host) }.getOrNull()
                if (known != null && conns.values.any { it.socket.inetAddress == known && it.socket.port == port }) {
                    DialResult.AlreadyConnected
                } else {
                    // Opened with no Peer, so such a link is not redialed after it closes.
                    open(dial(InetSocketAddress.createUnresolved(host, port)), null)
                    DialResult.Connected
                }
            } catch (e: Exception) {
                DialResult.Failed(e)
            }
            onResult?.invoke(result)
        }
    }

    /** Takes over a socket connected elsewhere; returns its link id. */
    fun adopt(socket: Socket): String {
        check(running) { "transport $id is not running" }
        // Prefixes the transport id to the bare number kept in Conn.connId.
        return "$id:" + open(socket, null).connId
    }

    /** Dials the static peers now, whatever their backoff. */
    fun kick() {
        val now = now()
        // Only peers without a link are reset. dialSoon runs the dial pass on the timer thread now
        // instead of at the next tick.
        peers.filter { it.conn == null }.forEach { it.backoff.reset(now) }
        dialSoon()
    }

    /** Replaces static-peer links older than [freshMs] with fresh dials, and dials the others now. */
    fun reconnect(freshMs: Long) {
        val now = now()
        for (peer in peers) {
            val conn = peer.conn
            // With freshMs = 60000, a link up for 30 s is kept and one up for 90 s is closed.
            // closeConn calls backoff.lost, and the reset that follows overrides it.
            if (conn != null && now - conn.upAt < freshMs) continue
            conn?.let { closeConn(it) }
            peer.backoff.reset(now)
        }
        dialSoon()
    }

    /** One line per static peer. */
    fun staticPeerStates(): List<String> {
        val now = now()
        return peers.map { peer ->
            val name = "${peer.address.hostString}:${peer.address.port}"
            val conn = peer.conn
            when {
                // Ages and retry times are whole seconds, rounded down.
                conn != null -> "$name up ${(now - conn.upAt) / 1000} s"
                peer.dialing -> "$name dialing"
                else -> "$name retry in ${peer.backoff.remainingMs(now) / 1000} s" +
                    (peer.error?.let { " (${it.javaClass.simpleName})" } ?: "")
            }
        }
    }

    /**
     * reuseAddress is set before bind so the port can be rebound while old connections linger. A
     * failed bind closes the unbound socket and rethrows into the catch.
     */
    private fun listen(port: Int) {
        val socket = try {
            ServerSocket().apply {
                reuseAddress = true
                runCatching { bind(InetSocketAddress(port)) }.onFailure { close(); throw it }
            }
        } catch (e: Exception) {
            listenError = e
            return
        }
        server = socket
        background("hop-tcp-accept-$id") {
            // Ends when the transport stops or the server is replaced. accept throws once stop
            // closes the socket.
            while (running && server === socket) {
                val accepted = try { socket.accept() } catch (_: Exception) { break }
                // Drops a connection accepted in the moment after stop.
                if (!running) { runCatching { accepted.close() }; break }
                runCatching { open(accepted, null) }.onFailure { runCatching { accepted.close() } }
            }
            runCatching { socket.close() }
        }
    }

    private fun dialPeers() {
        if (!running) return
        val now = now()
        for (peer in peers) {
            if (peer.dialing || peer.conn != null || !peer.backoff.due(now)) continue
            // Set on the timer thread before the dial thread starts, so the next pass skips this
            // peer.
            peer.dialing = true
            background("hop-tcp-dial") {
                try {
                    val socket = dial(peer.address)
                    peer.error = null
                    peer.backoff.connected(now())
                    // If open refuses because the transport stopped, the catch records the error
                    // and a backoff failure.
                    open(socket, peer)
                } catch (e: Exception) {
                    peer.error = e
                    peer.backoff.failed(now())
                } finally {
                    peer.dialing = false
                }
            }
        }
    }

    private fun dialSoon() {
        // Does nothing before start; after stop, runCatching absorbs the rejected submission.
        runCatching { timer?.execute { runCatching { dialPeers() } } }
    }

    /** Drops links that heard nothing for the idle limit. */
    private fun checkStalled() {
        val now = now()
        for (conn in conns.values) {
            // With idleLimitMs = 120000, a link last heard at t = 0 is dropped on the first tick
            // at or after t = 120000.
            if (now - conn.heardAt >= limits.idleLimitMs && !conn.closed.get()) {
                idleDropCount.incrementAndGet()
                closeConn(conn)
            }
        }
    }

    /** Connects, then (with [sslFactory]) completes the TLS handshake; records a failure by stage. */
    private fun dial(address: InetSocketAddress): Socket {
        var stage = "tcp"
        var raw: Socket? = null
        try {
            // Names from connectTo are resolved here, so a DNS failure is recorded under stage
            // "tcp".
            val target = if (address.isUnresolved) {
                InetSocketAddress(InetAddress.getByName(address.hostString), address.port)
            } else address
            raw = Socket().apply { connect(target, limits.connectTimeoutMs) }
            val socket = sslFactory?.let { factory ->
                stage = "tls"
                (factory.createSocket(raw, address.hostString, address.port, true) as SSLSocket).apply {
                    // Bounds the handshake, then clears the timeout so reads block indefinitely
                    // and silence is left to checkStalled.
                    soTimeout = limits.connectTimeoutMs
                    // Turns on hostname verification against the dialed host name.
                    sslParameters = sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                    startHandshake()
                    soTimeout = 0
                }
            } ?: raw
            lastFailure = null
            return socket
        } catch (e: Exception) {
            // Also closes the raw socket when the TLS stage fails.
            runCatching { raw?.close() }
            lastFailure = Failure(e, stage, address.port)
            throw e
        }
    }

    /**
     * Requires running and closes the socket when refusing. The link is registered and reported
     * opened before its threads start.
     */
    private fun open(socket: Socket, peer: Peer?): Conn {
        if (!running) {
            runCatching { socket.close() }
            throw IllegalStateException("transport $id is not running")
        }
        // Socket options are applied best-effort; a failure does not stop the link.
        runCatching { socket.tcpNoDelay = true; socket.keepAlive = true }
        val conn = Conn(seq.incrementAndGet().toString(), socket, peer)
        conns[conn.connId] = conn
        peer?.conn = conn
        events?.onOpened(conn.connId)
        background("hop-tcp-read") { read(conn) }
        background("hop-tcp-write") { write(conn) }
        // Stopped while opening: stop's sweep may have missed this link.
        if (!running) closeConn(conn)
        return conn
    }

    /**
     * The buffer is reused, so each chunk is copied before it is handed on. Any end of the stream
     * or error closes the link.
     */
    private fun read(conn: Conn) {
        try {
            val input = conn.socket.getInputStream()
            val buffer = ByteArray(16 * 1024)
            while (!conn.closed.get()) {
                val n = input.read(buffer)
                if (n < 0) break
                conn.heardAt = now()
                if (n > 0) events?.onData(conn.connId, buffer.copyOf(n))
            }
        } catch (_: Exception) {
        } finally {
            closeConn(conn)
        }
    }

    private fun write(conn: Conn) {
        try {
            val output = conn.socket.getOutputStream()
            while (!conn.closed.get()) {
                // The timed poll rechecks closed at least once a second. Writes still queued at
                // close are failed by closeConn.
                val (data, token) = conn.writes.poll(1, TimeUnit.SECONDS) ?: continue
                try {
                    output.write(data)
                    output.flush()
                } catch (e: Exception) {
                    // The failed write is reported before the link is closed.
                    events?.onWritten(conn.connId, token, false)
                    throw e
                }
                events?.onWritten(conn.connId, token, true)
            }
        } catch (_: Exception) {
        } finally {
            closeConn(conn)
        }
    }

    /** Ends a link once: closes its socket, fails its queued writes and reports it closed. */
    private fun closeConn(conn: Conn) {
        // The compare-and-set makes repeat calls from the reader, writer, timer or stop return
        // early.
        if (!conn.closed.compareAndSet(false, true)) return
        // Removes the entry only if it still maps to this Conn.
        conns.remove(conn.connId, conn)
        runCatching { conn.socket.close() }
        conn.peer?.let { peer ->
            if (peer.conn === conn) peer.conn = null
            peer.backoff.lost(now())
        }
        // Queued writes are failed before onClosed is reported.
        failWrites(conn)
        events?.onClosed(conn.connId)
    }

    private fun failWrites(conn: Conn) {
        while (true) {
            val (_, token) = conn.writes.poll() ?: return
            events?.onWritten(conn.connId, token, false)
        }
    }

    private fun background(name: String, block: () -> Unit) {
        Thread(block, name).apply { isDaemon = true }.start()
    }

    /**
     * Monotonic milliseconds, so link ages and idle checks do not shift when the wall clock
     * changes.
     */
    private fun now(): Long = System.nanoTime() / 1_000_000

    private companion object {
        /**
         * Period of the dial and idle-check pass.
         */
        const val TICK_MS = 1_000L
    }
}
