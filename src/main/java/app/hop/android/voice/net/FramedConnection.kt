package app.hop.android.voice.net

import app.hop.core.voice.VoiceFrameReader
import app.hop.core.voice.VoiceFrames
import java.io.BufferedOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One TCP peer: a blocking-read thread, a bounded write queue drained by its own thread, and
 * failure isolation — a thrown socket op or a parse error closes THIS socket and reports it via
 * [onClosed]. Both loops run on plain daemon threads.
 *
 * Backpressure policy lives in [send]: [droppable] sends never block (a full queue drops the
 * frame); other sends that overflow close the socket.
 */
class FramedConnection(
    val socket: Socket,
    private val name: String,
    private val onFrame: (FramedConnection, Int, ByteArray) -> Unit,
    private val onClosed: (FramedConnection) -> Unit,
    queueCapacity: Int = 192,
) {
    /**
     * Bounded, so a stalled writer cannot grow memory without limit; a full queue triggers the
     * overflow policy in send.
     */
    private val queue = LinkedBlockingQueue<ByteArray>(queueCapacity)
    private val closing = AtomicBoolean(false)
    private val notified = AtomicBoolean(false)

    /** Millis of the last received bytes. Written by the read loop. */
    @Volatile var lastReceivedAt: Long = System.currentTimeMillis(); private set

    /** Millis of the last frame written. Written by the write loop. */
    @Volatile var lastSentAt: Long = 0; private set

    val remoteAddress: InetAddress get() = socket.inetAddress
    val closed: Boolean get() = closing.get()

    fun start() {
        // A failure to disable Nagle is ignored; the connection still works, only with possible
        // small-frame delay.
        runCatching { socket.tcpNoDelay = true }
        Thread(::readLoop, "$name-rd").apply { isDaemon = true }.start()
        Thread(::writeLoop, "$name-wr").apply { isDaemon = true }.start()
    }

    /** @return false if the frame was dropped ([droppable] and queue full) or the socket is dead. */
    fun send(kind: Int, bytes: ByteArray, droppable: Boolean = false): Boolean {
        if (closing.get()) return false
        val frame = VoiceFrames.encode(kind, bytes)
        if (queue.offer(frame)) return true
        // A frame that must not be lost ends the connection instead of vanishing silently.
        if (!droppable) close()
        return false
    }

    /** Graceful close: queue an in-stream FIN marker so already-queued frames are written first. */
    fun closeAfterFlush() {
        if (closing.get()) return
        if (!queue.offer(FLUSH_AND_CLOSE)) close() // queue full — forced
    }

    fun close() {
        // Teardown runs once even when send, both loops and callers race to close.
        if (closing.compareAndSet(false, true)) {
            // Clearing first guarantees room for STOP, so the writer wakes and exits.
            queue.clear()
            queue.offer(STOP) // empty queue — never blocks
            // Closing the socket unblocks a read stuck in the read loop.
            runCatching { socket.close() }
        }
        // Separate flag so onClosed fires exactly once per connection.
        if (notified.compareAndSet(false, true)) onClosed(this)
    }

    private fun readLoop() {
        val frames = VoiceFrameReader()
        val buf = ByteArray(4096)
        try {
            val input = socket.getInputStream()
            while (!closing.get()) {
                val n = input.read(buf)
                if (n < 0) break
                lastReceivedAt = System.currentTimeMillis()
                frames.feed(buf, 0, n)
                while (true) {
                    val frame = frames.next() ?: break
                    onFrame(this, frame.kind, frame.bytes)
                }
                // Frames completed before a parse failure are still delivered; then reading stops.
                if (frames.failed) break
            }
        } catch (_: IOException) {
        } catch (_: RuntimeException) {
            // malformed length prefix etc — this socket only
        } finally {
            close()
        }
    }

    private fun writeLoop() {
        try {
            val output = socket.getOutputStream().buffered(8192)
            while (true) {
                val frame = queue.take()
                if (frame === STOP) break
                // Breaking here lets finally close the socket after the last bytes are flushed.
                if (frame === FLUSH_AND_CLOSE) {
                    output.flush()
                    break
                }
                output.write(frame)
                lastSentAt = System.currentTimeMillis()
                if (queue.isEmpty()) output.flush() // flush on drain, not per frame
            }
        } catch (_: IOException) {
        } catch (_: InterruptedException) {
        } finally {
            close()
        }
    }

    private companion object {
        /**
         * Markers are matched by identity, so an empty frame with the same content never triggers
         * them.
         */
        val STOP = ByteArray(0)
        val FLUSH_AND_CLOSE = ByteArray(0)
    }
}
