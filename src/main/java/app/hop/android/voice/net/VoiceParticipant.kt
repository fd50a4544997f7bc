package app.hop.android.voice.net

import app.hop.core.crypto.CryptoProvider
import app.hop.core.crypto.IdentityKeys
import app.hop.core.model.SystemRandom
import app.hop.core.protocol.ProfileCard
import app.hop.core.voice.ControlMessage
import app.hop.core.voice.ControlResult
import app.hop.core.voice.JoinFailure
import app.hop.core.voice.JoinStep
import app.hop.core.voice.MediaResult
import app.hop.core.voice.ParticipantHandshake
import app.hop.core.voice.RoomPassword
import app.hop.core.voice.VoiceFrames
import app.hop.core.voice.VoiceSession

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * The device-side voice client. It dials the host over TCP and runs the join handshake on that connection.
 *
 * After `Welcome`, the same TCP connection carries control messages, and audio whenever UDP is not working. Audio goes
 * over UDP while UDP has been heard from recently, otherwise over TCP, decided per frame.
 */
class VoiceParticipant(
    private val crypto: CryptoProvider,
    private val identity: IdentityKeys,
    private val card: ProfileCard,
    private val hostKey: ByteArray,
    private val roomId: ByteArray,
    private val password: RoomPassword?,
    private val targets: List<InetSocketAddress>,
    private val binder: SocketBinder,
    private val listener: Listener,
    private val connectTimeoutMs: Int = 5_000,
    private val discover: (() -> InetSocketAddress?)? = null,
) {
    /** What the host tells the listener. Called off the main thread. */
    interface Listener {
        fun handshakeStarted() {}
        fun joined(welcome: ControlMessage.Welcome) {}
        fun control(message: ControlMessage) {}
        fun media(sender: Int, sequence: Long, timestamp: Long, payload: ByteArray) {}

        /** Why the host refused admission, when it said so before failing. */
        fun failed(failure: JoinFailure?, retryAfterMs: Long) {}

        fun disconnected() {}

        /**
         * Reachable, but the host accepted the connection and then closed it without an answer. Distinguished from
         * [failed] with no failure because "could not find the host" and "the host found you and turned you away"
         * are different problems.
         */
        fun refusedAtAdmission() = failed(null, 0L)
    }

    private val ended = AtomicBoolean(false)
    private val timer = Executors.newSingleThreadScheduledExecutor {
        Thread(it, "hop-voice-ka").apply { isDaemon = true }
    }

    @Volatile
    private var tcp: FramedConnection? = null

    @Volatile
    private var udp: DatagramSocket? = null

    @Volatile
    private var session: VoiceSession? = null

    @Volatile
    private var handshake: ParticipantHandshake? = null

    /**
     * True once the host has sent any frame. Tells a host that accepted the TCP connection and then closed it
     * without a word apart from a host that could not be reached.
     */
    @Volatile
    private var answered = false

    /** The address that answered the TCP dial; UDP is sent there too, so a spoofed source cannot reroute media. */
    @Volatile
    private var hostUdp: InetSocketAddress? = null

    @Volatile
    private var welcomed = false
    /**
     * The value from Welcome replaces this default before any audio is sent, because sendAudio
     * waits for welcomed.
     */
    private var samplesPerFrame = 320
    private var sequence = 0L
    private var timestamp = 0L

    /** When the host was last heard from over UDP. Written by the UDP reader, read when sending audio. */
    @Volatile
    private var lastUdpAt = 0L

    @Volatile
    var lastFrameAt: Long? = null
        private set

    @Volatile
    var lastControlAt: Long? = null
        private set

    /** Our participant index once welcomed - stamped into every frame we send. */
    @Volatile
    var index = 0
        private set

    fun start() {
        Thread({ connect() }, "hop-voice-join").apply { isDaemon = true }.start()
    }

    private fun connect() {
        // The room's own addresses and discovery are raced in parallel, and the first dial that connects wins.
        val winner = AtomicBoolean(false)
        val outstanding = AtomicInteger(targets.size + if (discover != null) 1 else 0)
        fun attemptDone() {
            if (outstanding.decrementAndGet() == 0 && !winner.get() && ended.compareAndSet(false, true)) {
                shutdown()
                listener.failed(null, 0)
            }
        }
        if (outstanding.get() == 0) {
            attemptDone()
            // Nothing to dial at all.
            if (ended.compareAndSet(false, true)) {
                shutdown()
                listener.failed(null, 0)
            }
            return
        }
        for (target in targets) {
            dial(winner, outstanding, ::attemptDone, target)
        }
        discover?.let { find ->
            Thread({
                val found = runCatching { find() }.getOrNull()
                if (found != null && found !in targets && !winner.get()) {
                    // Count the discovered dial before this thread's own attemptDone, so the total
                    // cannot reach zero while that dial is still running. Example: two targets and
                    // discovery start at 3. Both targets fail, leaving 1. Discovery finds a third
                    // address and raises it to 2, its own attemptDone leaves 1, and only the third
                    // dial's failure reaches 0 and reports.
                    outstanding.incrementAndGet()
                    dial(winner, outstanding, ::attemptDone, found)
                }
                attemptDone()
            }, "hop-voice-nsd").apply { isDaemon = true }.start()
        }
    }

    private fun dial(
        winner: AtomicBoolean,
        outstanding: AtomicInteger,
        attemptDone: () -> Unit,
        target: InetSocketAddress,
    ) {
        Thread({
            val socket = binder.tcp()
            try {
                socket.connect(target, connectTimeoutMs)
            } catch (_: Exception) {
                runCatching { socket.close() }
                attemptDone()
                // A failed attempt only counts down, so a host reachable over another route is not reported as
                // unreachable.
                return@Thread
            }
            // The winner is claimed only after a connect succeeds. Later successes close their
            // sockets. The winning dial never counts down, so the zero check cannot report failure
            // after a win.
            if (ended.get() || !winner.compareAndSet(false, true)) {
                runCatching { socket.close() }
                attemptDone()
                return@Thread
            }
            start(socket, target.port)
        }, "hop-voice-dial").apply { isDaemon = true }.start()
    }

    private fun start(socket: Socket, port: Int) {
        val hs = ParticipantHandshake(crypto, identity, card, hostKey, roomId, password, SystemRandom)
        handshake = hs
        val conn = FramedConnection(
            socket,
            "hop-voice-p",
            ::onFrame,
            { onTcpClosed() },
        )
        tcp = conn
        // UDP goes to the same address and port that answered TCP.
        hostUdp = InetSocketAddress(socket.inetAddress, port)
        conn.start()
        // Kind 1 is control.
        conn.send(VoiceFrames.KIND_CONTROL, hs.start())
        listener.handshakeStarted()
    }

    // Runs on the connection's reader
    private fun onFrame(conn: FramedConnection, kind: Int, payload: ByteArray) {
        // Set before any check, so onTcpClosed sees the host as having answered even if this frame
        // is rejected.
        answered = true
        val hs = handshake
        if (hs != null) {
            // A reply that is not control abandons the handshake, so the transcript can never match - refuse rather than
            // pretend.
            if (kind != VoiceFrames.KIND_CONTROL) {
                // Closing the connection leads to onTcpClosed. Since answered is already true,
                // that reports failed(null, 0).
                conn.close()
                return
            }
            when (val step = hs.receive(payload)) {
                is JoinStep.Send -> conn.send(VoiceFrames.KIND_CONTROL, step.bytes)

                is JoinStep.Established -> {
                    handshake = null
                    session = step.session
                }

                is JoinStep.Failed -> {
                    handshake = null
                    if (ended.compareAndSet(false, true)) {
                        shutdown()
                        listener.failed(step.failure, step.retryAfterMs)
                    }
                }
            }
            return
        }

        // Before the handshake ends, and after a failed one, there is no session, so frames are
        // dropped.
        val s = session ?: return
        val now = System.currentTimeMillis()
        when (kind) {
            // Control
            VoiceFrames.KIND_CONTROL -> {
                lastControlAt = now
                when (val r = s.channel.open(payload)) {
                    is ControlResult.Message -> onControl(r.message)
                    is ControlResult.Failed -> conn.close()
                }
            }
            // Audio that cannot travel by UDP still arrives here.
            VoiceFrames.KIND_MEDIA -> onMedia(payload, now)
        }
    }

    private fun onControl(message: ControlMessage) {
        when (message) {
            is ControlMessage.Welcome -> {
                // A repeated Welcome is ignored, so only one UDP socket is opened and only one
                // keepalive schedule runs.
                if (welcomed) return
                welcomed = true
                index = message.participantIndex
                samplesPerFrame = message.audio.samplesPerFrame
                openUdp()
                // The first keepalive goes out at once rather than after two seconds.
                timer.scheduleWithFixedDelay(::keepalives, 0, 2_000, TimeUnit.MILLISECONDS)
                listener.joined(message)
            }
            is ControlMessage.Kick, is ControlMessage.Close -> {
                if (ended.compareAndSet(false, true)) {
                    // Report the departure before the session is torn down.
                    listener.control(message)
                    shutdown()
                }
            }
            else -> if (welcomed) listener.control(message)
        }
    }

    // The reader and the UDP loop both reach the receiver through here; its lock keeps them from opening frames at the
    // same time.
    private fun onMedia(frame: ByteArray, now: Long) {
        val s = session ?: return
        val opened =
            synchronized(s.media.receiver) {
                s.media.receiver.open(frame, now)
            }
        if (opened is MediaResult.Frame) {
            lastFrameAt = now
            // A frame with no payload still refreshes lastFrameAt but is not passed to the
            // listener.
            if (opened.payload.isEmpty()) return
            listener.media(opened.sender, opened.sequence, opened.timestamp, opened.payload)
        }
    }

    private fun openUdp() {
        val target = hostUdp ?: return
        val socket = runCatching { DatagramSocket().also(binder::bindUdp) }.getOrNull() ?: return
        udp = socket
        Thread({
            val buffer = ByteArray(1374)
            while (!ended.get()) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (_: Exception) {
                    if (ended.get()) return@Thread
                    continue
                }
                // Only the host's address is heard - a datagram from anyone else is noise asking to be decrypted.
                if (packet.address != target.address) continue
                val now = System.currentTimeMillis()
                // lastUdpAt starts at 0, so audio goes over TCP until the first datagram from the
                // host arrives.
                lastUdpAt = now
                // The receive buffer is reused on every loop, so each frame gets its own copy
                // trimmed to the datagram's length.
                onMedia(buffer.copyOf(packet.length), now)
            }
        }, "hop-voice-pudp").apply { isDaemon = true }.start()
    }

    /** Whether UDP has delivered anything from the host recently. */
    private fun udpWorks(now: Long) = now - lastUdpAt < 8_000

    /**
     * Runs every two seconds: a UDP keepalive, plus a control keepalive once TCP has sent nothing for ten seconds.
     */
    private fun keepalives() {
        if (ended.get()) return
        val s = session ?: return
        val now = System.currentTimeMillis()
        // The sender is shared with sendAudio.
        val frame = synchronized(sendLock) { runCatching { s.media.sender.keepalive(index, now) }.getOrNull() } ?: return
        sendUdp(frame)
        // A connection that has sent nothing for ten seconds gets a control keepalive.
        tcp?.let { if (now - it.lastSentAt >= 10_000) sendControl(ControlMessage.Keepalive) }
    }

    // Sends to the host address that answered TCP; send errors are dropped.
    private fun sendUdp(frame: ByteArray) {
        val socket = udp ?: return
        val target = hostUdp ?: return
        runCatching { socket.send(DatagramPacket(frame, frame.size, target)) }
    }

    fun sendControl(message: ControlMessage) {
        val s = session ?: return
        val c = tcp ?: return
        // sendControl and leave both seal on this channel, so sealing is serialized on it.
        val sealedMessage = synchronized(s.channel) { runCatching { s.channel.seal(message) }.getOrNull() }
        if (sealedMessage != null) c.send(VoiceFrames.KIND_CONTROL, sealedMessage)
    }

    private val sendLock = Any()

    /** Sends one Opus frame. */
    fun sendAudio(opus: ByteArray, length: Int) {
        if (!welcomed || ended.get()) return
        val s = session ?: return
        val now = System.currentTimeMillis()
        val frame =
            synchronized(sendLock) {
                val out = runCatching {
                    s.media.sender.seal(
                        sender = index,
                        sequence = sequence and 0xFFFF_FFFFL,
                        timestamp = timestamp,
                        payload = opus,
                        offset = 0,
                        length = length,
                        nowMs = now,
                    )
                }.getOrNull()
                // The counters advance even when sealing fails, so a lost frame still uses up its
                // number. Timestamps step by samplesPerFrame: at 320 they run 0, 320, 640.
                sequence++
                timestamp += samplesPerFrame
                out
            }
        if (frame != null) {
            // A datagram heard at t=10000 keeps audio on UDP up to t=17999. From t=18000 it goes
            // over TCP.
            if (udpWorks(now)) {
                sendUdp(frame)
            } else {
                // Kind 2 is voice.
                tcp?.send(VoiceFrames.KIND_MEDIA, frame, true)
            }
        }
    }

    fun requestFloor() = sendControl(ControlMessage.FloorRequest)

    fun releaseFloor() = sendControl(ControlMessage.FloorRelease(index))

    // The TCP side closed: report a dropped call, a refusal at admission, or a failure to join.
    private fun onTcpClosed() {
        if (ended.compareAndSet(false, true)) {
            // If the host accepted the connection but never answered, that is not an unreachable host - it heard us
            // and turned us away.
            val joined = welcomed
            shutdown()
            if (joined) {
                listener.disconnected()
            } else if (!answered && tcp != null) {
                listener.refusedAtAdmission()
            } else {
                listener.failed(null, 0)
            }
        }
    }

    fun leave() {
        // Only the first of leave, kick, close, failure or disconnect ends the call. Later calls
        // do nothing.
        if (!ended.compareAndSet(false, true)) return
        val s = session
        val c = tcp
        if (s != null && c != null) {
            // The Close is sealed here, before shutdown closes the session.
            val bytes = synchronized(s.channel) { runCatching { s.channel.seal(ControlMessage.Close(ControlMessage.CLOSE_LEFT)) }.getOrNull() }
            // Queue the close, then close the connection once it has been written.
            if (bytes != null) c.send(VoiceFrames.KIND_CONTROL, bytes)
            c.closeAfterFlush()
        }
        shutdown()
    }

    private fun shutdown() {
        // Stopping the timer ends the keepalives before the sockets close.
        timer.shutdownNow()
        runCatching { udp?.close() }
        tcp?.closeAfterFlush()
        // Taking sendLock waits for a seal already running in sendAudio or keepalives before the
        // session closes.
        synchronized(sendLock) { session?.close() }
        session = null
    }
}
