/*
 * Runs a voice room host over one TCP listener and one UDP socket that share a port. Each accepted
 * socket passes admission and then a HostHandshake driven from onFrame. A finished handshake moves
 * the connection into joined, the relay and the index pool. After that, control records drive
 * floor and speaker changes, and media from either transport goes through relay.relay and out
 * through forwardOutput. Every state change happens under lock; start must run before anything
 * arrives, tick is called from outside for timeouts, floor expiry and keepalives, and close tears
 * everything down through drop.
 */
package app.hop.android.voice.net

import app.hop.core.crypto.CryptoProvider
import app.hop.core.crypto.IdentityKeys
import app.hop.core.model.GeoPoint
import app.hop.core.model.SystemClock
import app.hop.core.model.SystemRandom
import app.hop.core.model.toHex
import app.hop.core.protocol.ProfileCard
import app.hop.core.protocol.VoiceRoomPayload
import app.hop.core.voice.ControlMessage
import app.hop.core.voice.ControlResult
import app.hop.core.voice.FloorControl
import app.hop.core.voice.HostAdmission
import app.hop.core.voice.HostHandshake
import app.hop.core.voice.HostRelay
import app.hop.core.voice.JoinFailure
import app.hop.core.voice.JoinGuessLimiter
import app.hop.core.voice.JoinStep
import app.hop.core.voice.RoomIndices
import app.hop.core.voice.RoomPassword
import app.hop.core.voice.SourceLocationPolicy
import app.hop.core.voice.SpeakerSet
import app.hop.core.voice.VoiceFrames
import app.hop.core.voice.VoiceSession

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * The host side of a voice room; the peer of [VoiceParticipant].
 *
 * One TCP listener and one UDP socket on the same port. Each TCP peer first runs the join
 * handshake on kind 1, then carries control records on kind 1 and media on kind 2 while UDP is
 * quiet. Media from a participant is opened and resealed to the others by [HostRelay]; the host's
 * own capture goes out through [ownAudio]. All room state is guarded by this object's lock.
 */
class VoiceHost(
    private val crypto: CryptoProvider,
    private val identity: IdentityKeys,
    private val roomId: ByteArray,
    @Volatile private var password: RoomPassword?,
    private val mode: Int,
    private val maxPeople: Int,
    private val hostName: String,
    private val listener: Listener,
    private val bindAddress: InetAddress? = null,
) {
    /** What the room tells the hosting app. Called off the main thread. */
    interface Listener {
        fun log(text: String)
        fun participants(list: List<Participant>)
        fun floor(holder: Int?, sinceMs: Long?)
        fun hostTurnEnded()
        fun passwordExhausted()
        fun audio(sender: Int, sequence: Long, timestamp: Long, payload: ByteArray, length: Int)
    }

    /** One admitted participant, as the host UI lists it. */
    class Participant(
        val index: Int,
        val key: ByteArray,
        val card: ProfileCard?,
        val joinedAtMs: Long,
        val speaker: Boolean,
        val floorRevoked: Boolean,
    )

    /** One TCP peer: pending while [session] is null, joined once it has an [index]. */
    inner class Conn(val tcp: FramedConnection, val id: Long) {
        /**
         * Computed once from the TCP peer address; udpLoop compares each datagram's address
         * against it, so UDP media is taken only from the host the participant joined over.
         */
        val source: String = sourceKey(tcp.remoteAddress)
        /**
         * Non-null only while the join handshake runs; onFrame clears it on success or failure,
         * and after that frames go to session instead.
         */
        var handshake: HostHandshake? = null
        var session: VoiceSession? = null
        /**
         * Stays 0 until established assigns an index, and drop treats 0 as never joined.
         */
        var index = 0
        var key: ByteArray = ByteArray(0)
        var card: ProfileCard? = null
        var joinedAt = 0L
        var floorRevoked = false
        /**
         * Learned from the last accepted datagram; sendMedia prefers it only while lastUdpAt is
         * less than 8 seconds old.
         */
        var udp: InetSocketAddress? = null
        var lastUdpAt = 0L
    }

    private val lock = Any()
    private val admission = HostAdmission()
    private val limiter = JoinGuessLimiter()
    private val relay = HostRelay()
    private val indices = RoomIndices()
    private val floor = FloorControl()
    private val speakers = SpeakerSet()
    /**
     * Every accepted TCP peer by admission id, pending or joined; drop relies on removal from this
     * map so that it runs only once per connection.
     */
    private val conns = LinkedHashMap<Long, Conn>()
    /**
     * Only established participants, by room index; broadcasts and relay targets are looked up
     * here.
     */
    private val joined = HashMap<Int, Conn>()
    /**
     * Key hex of banned participants, never cleared while this host lives; admit refuses any key
     * in it.
     */
    private val banned = HashSet<String>()

    private var server: ServerSocket? = null
    private var udp: DatagramSocket? = null
    @Volatile private var closed = false
    /**
     * Makes passwordExhausted fire at most once for this host.
     */
    private var exhaustedTold = false

    /**
     * The host's own media sequence, advanced once per ownAudio frame and sent as its low 32 bits.
     */
    private var sequence = 0L
    private var floorSince: Long? = null
    private var location: GeoPoint? = null
    /**
     * The time the host gave with the location, repeated to participants who join later.
     */
    private var locationAt: Long? = null
    /**
     * Local time of the last location broadcast, which SourceLocationPolicy uses to throttle.
     */
    private var locationSentAt: Long? = null

    /** Opens the TCP listener and the UDP socket on one port and returns it. Blocking. */
    fun start(): Int {
        // Binding to port 0 lets the system pick a free port, and the UDP socket then takes the
        // same number; if either bind fails, the TCP socket is closed before the error is
        // rethrown.
        val tcp = ServerSocket()
        tcp.reuseAddress = true
        runCatching { tcp.bind(InetSocketAddress(bindAddress, 0)) }.onFailure { tcp.close(); throw it }
        val socket = try {
            DatagramSocket(InetSocketAddress(bindAddress, tcp.localPort))
        } catch (e: Exception) {
            runCatching { tcp.close() }
            throw e
        }
        server = tcp
        udp = socket
        // Both loops run on daemon threads and end once closed is set and close() has shut their
        // socket.
        Thread({ acceptLoop(tcp) }, "hop-voice-accept").apply { isDaemon = true }.start()
        Thread({ udpLoop(socket) }, "hop-voice-hudp").apply { isDaemon = true }.start()
        return tcp.localPort
    }

    private fun acceptLoop(tcp: ServerSocket) {
        while (!closed) {
            val socket = try {
                tcp.accept()
            } catch (_: Exception) {
                // Accept errors are retried while the host is open; once close() has shut the
                // socket, the resulting exception ends the loop.
                if (closed) return
                continue
            }
            accept(socket)
        }
    }

    private fun accept(socket: Socket) {
        val now = now()
        synchronized(lock) {
            // Admission is keyed by peer address; any decision other than Admit closes the socket
            // at once, before anything is read.
            val decision = admission.open(admissionKey(socket.inetAddress), now)
            if (decision !is HostAdmission.Decision.Admit) {
                runCatching { socket.close() }
                return
            }
            val tcp = FramedConnection(socket, "hop-voice-h", ::onFrame, ::onClosed)
            // The handshake takes password as it stands now, so changePassword affects only
            // sockets accepted after it.
            val conn = Conn(tcp, decision.id)
            // The guess limiter is keyed on the admission key, so one address shares one budget.
            conn.handshake = HostHandshake(
                crypto, identity, roomId, password, limiter, SystemRandom, SystemClock,
                admissionKey(socket.inetAddress), HandshakeAdmit(this),
            )
            // The conn is registered and the connection started while lock is still held, so an
            // early frame's onFrame, which takes the same lock, always finds it in conns.
            conns[conn.id] = conn
            tcp.start()
        }
    }

    /** The handshake's gate once the joiner's key is proven: banned keys and a full room are refused. */
    fun admit(key: ByteArray): JoinFailure? = synchronized(lock) {
        // A key already in the room passes even when the room is full, because established
        // replaces its old connection; with maxPeople 4 and four joined, a fifth key gets
        // ROOM_FULL but one of the four reconnecting gets null.
        when {
            key.toHex() in banned -> JoinFailure.REFUSED
            joined.values.none { it.key.contentEquals(key) } && joined.size >= maxPeople -> JoinFailure.ROOM_FULL
            else -> null
        }
    }

    private fun conn(tcp: FramedConnection): Conn? = conns.values.firstOrNull { it.tcp === tcp }

    private fun onFrame(tcp: FramedConnection, kind: Int, payload: ByteArray) {
        val now = now()
        synchronized(lock) {
            val c = conn(tcp) ?: return
            // Any frame, even one rejected below, refreshes the admission timer for this
            // connection.
            admission.seen(c.id, now)
            val hs = c.handshake
            if (hs != null) {
                // During the handshake only control frames are accepted; a media frame closes the
                // connection.
                if (kind != VoiceFrames.KIND_CONTROL) return tcp.close()
                when (val step = hs.receive(payload)) {
                    is JoinStep.Send -> tcp.send(VoiceFrames.KIND_CONTROL, step.bytes)
                    is JoinStep.Established -> {
                        c.handshake = null
                        step.bytes?.let { tcp.send(VoiceFrames.KIND_CONTROL, it) }
                        established(c, step.session, now)
                    }
                    is JoinStep.Failed -> {
                        c.handshake = null
                        step.bytes?.let { tcp.send(VoiceFrames.KIND_CONTROL, it) }
                        // Closing after flush lets the failure bytes sent just above reach the
                        // joiner first.
                        tcp.closeAfterFlush()
                        listener.log("pokój: wejście odrzucone (${step.failure})")
                        if (limiter.exhausted && !exhaustedTold) {
                            exhaustedTold = true
                            listener.passwordExhausted()
                        }
                    }
                }
                return
            }
            // Frames on a connection without a session, such as one whose handshake failed or that
            // got no free index, are ignored.
            val s = c.session ?: return
            when (kind) {
                // A control record that fails to open closes the connection.
                VoiceFrames.KIND_CONTROL -> when (val r = s.channel.open(payload)) {
                    is ControlResult.Message -> onControl(c, r.message, now)
                    is ControlResult.Failed -> tcp.close()
                }
                VoiceFrames.KIND_MEDIA -> relayFrom(c, payload, now)
            }
        }
    }

    private fun established(c: Conn, session: VoiceSession, now: Long) {
        val card = session.peerCard
        val key = session.peerKey
        // A participant coming back replaces its old connection.
        joined.values.firstOrNull { it.key.contentEquals(key) }?.let { drop(it, ControlMessage.CLOSE_LEFT) }
        // The old connection is dropped first so its index is back in the pool; when no index is
        // free, the new session is closed and the joiner gets no Welcome.
        val index = indices.allocate() ?: run {
            session.close()
            c.tcp.closeAfterFlush()
            return
        }
        c.session = session
        c.index = index
        c.key = key
        c.card = card
        c.joinedAt = now
        joined[index] = c
        relay.add(index, session)
        admission.joined(c.id, now)
        val shares = location != null
        // The newcomer gets, in order: Welcome with its index and current speakers, then the last
        // shared location stamped with its original time (or now if none was stored), then the
        // floor holder only if someone holds it.
        sendControl(c, ControlMessage.Welcome(index, mode, speakers = speakerList(), sharesSourceLocation = shares))
        location?.let { p -> sendControl(c, ControlMessage.SourceLocation(p, locationAt ?: now)) }
        floor.holder?.let { sendControl(c, ControlMessage.FloorState(it)) }
        listener.log("pokój: ${card?.displayName ?: "?"} dołączył (#$index)")
        publish()
    }

    private fun onControl(c: Conn, m: ControlMessage, now: Long) {
        when (m) {
            // A FloorRelease is honoured only for the sender's own index and only when
            // FloorControl reports it really held the floor; a Close is dropped without sending a
            // reason back.
            ControlMessage.FloorRequest -> requestFloor(c, now)
            is ControlMessage.FloorRelease -> if (m.index == c.index && floor.release(c.index)) floorChanged(null, now)
            is ControlMessage.Close -> drop(c, null)
            else -> Unit
        }
    }

    private fun requestFloor(c: Conn, now: Long) {
        // In push-to-talk rooms anyone not revoked by setFloorAllowed may ask; in other modes only
        // members of the speaker set may.
        val allowed = if (mode == VoiceRoomPayload.MODE_PTT) !c.floorRevoked else speakers.mayTalk(c.index)
        if (!allowed) return sendControl(c, ControlMessage.FloorDeny(ControlMessage.FLOOR_NOT_ALLOWED))
        when (val d = floor.request(c.index, now)) {
            is FloorControl.Decision.Granted -> {
                // The grant carries the remaining time, untilMs minus now: a floor held until
                // 30_500 and granted at 30_000 tells the participant 500 ms.
                sendControl(c, ControlMessage.FloorGrant(c.index, d.untilMs - now))
                floorChanged(c.index, now)
            }
            is FloorControl.Decision.Denied -> sendControl(c, ControlMessage.FloorDeny(ControlMessage.FLOOR_BUSY))
        }
    }

    /** Tells everyone who holds the floor now. */
    private fun floorChanged(holder: Int?, now: Long) {
        // floorSince is the local time the current holder got the floor, or null when the floor is
        // free; the UI listener gets the same pair.
        floorSince = if (holder != null) now else null
        broadcast(ControlMessage.FloorState(holder))
        listener.floor(holder, floorSince)
    }

    /**
     * Passed to relay as the per-sender gate: in push-to-talk only the current floor holder may be
     * heard, otherwise any speaker.
     */
    private fun mayTalk(index: Int): Boolean =
        if (mode == VoiceRoomPayload.MODE_PTT) floor.mayTalk(index, now()) else speakers.mayTalk(index)

    private fun relayFrom(c: Conn, frame: ByteArray, now: Long) {
        // Only a null result from relay.relay goes on to forward relay.output.
        if (relay.relay(c.index, frame, now, ::mayTalk) != null) return
        forwardOutput(now)
    }

    private fun forwardOutput(now: Long) {
        val out = relay.output
        // Each target index is looked up in joined, so a target that has left is skipped; the host
        // UI gets the payload only when the output is not a keepalive and the payload is not
        // empty.
        for (i in 0 until out.count) joined[out.targets[i]]?.let { sendMedia(it, out.frame(i), now) }
        if (!out.keepalive && out.payloadLength > 0) {
            listener.audio(out.sender, out.sequence, out.timestamp, out.payload, out.payloadLength)
        }
    }

    private fun udpLoop(socket: DatagramSocket) {
        val buffer = ByteArray(1374)
        while (!closed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
            } catch (_: Exception) {
                if (closed) return
                continue
            }
            // The sender index is byte 6 of the header; the datagram must come from that
            // participant's TCP address.
            if (packet.length < 7) continue
            // The receive buffer is reused for every datagram, so the length check above keeps
            // byte 6 from being left over from an earlier, longer packet.
            val index = buffer[6].toInt() and 0xFF
            val now = now()
            synchronized(lock) {
                val c = joined[index] ?: return@synchronized
                if (sourceKey(packet.address) != c.source) return@synchronized
                // The frame is copied at its true length because the next receive overwrites
                // buffer; the return address and time are recorded only after relay accepts the
                // frame, so a rejected datagram never redirects media.
                if (relay.relay(c.index, buffer.copyOf(packet.length), now, ::mayTalk) != null) return@synchronized
                c.udp = InetSocketAddress(packet.address, packet.port)
                c.lastUdpAt = now
                admission.seen(c.id, now)
                forwardOutput(now)
            }
        }
    }

    /** UDP while the participant has been heard on it lately, otherwise TCP kind 2. */
    private fun sendMedia(c: Conn, frame: ByteArray, now: Long) {
        val target = c.udp
        // For example, a participant last heard on UDP at 10_000 gets a frame at 17_999 by
        // datagram and one at 18_000 over TCP kind 2; UDP send errors are swallowed.
        if (target != null && now - c.lastUdpAt < 8_000) {
            runCatching { udp?.send(DatagramPacket(frame, frame.size, target)) }
        } else {
            c.tcp.send(VoiceFrames.KIND_MEDIA, frame, true)
        }
    }

    private fun sendControl(c: Conn, m: ControlMessage) {
        val s = c.session ?: return
        // A connection without a session gets nothing, and a message that fails to seal is dropped
        // without notice.
        runCatching { s.channel.seal(m) }.getOrNull()?.let { c.tcp.send(VoiceFrames.KIND_CONTROL, it) }
    }

    private fun broadcast(m: ControlMessage) {
        for (c in joined.values) sendControl(c, m)
    }

    private fun speakerList(): List<ControlMessage.Speaker> =
        speakers.speakers.mapNotNull { i -> joined[i] }.map {
            // Only speakers still in joined are listed; names are cut to 40 characters, and a
            // missing card gives a placeholder.
            ControlMessage.Speaker(it.index, it.key, (it.card?.displayName ?: "·").take(40))
        }

    private fun publish() {
        // Each call builds a fresh list of every joined participant and hands all of it to the
        // listener.
        val list = joined.values.sortedWith(JoinedAtComparator()).map {
            Participant(it.index, it.key, it.card, it.joinedAt, speakers.mayTalk(it.index), it.floorRevoked)
        }
        listener.participants(list)
    }

    /** Forgets [c]; a [reason] tells it first why it is closed. */
    private fun drop(c: Conn, reason: Int?) {
        // Removing the entry from conns makes a second drop of the same connection a no-op; a
        // reason is sealed and queued before the close, so it goes out first.
        if (conns.remove(c.id) == null) return
        admission.closed(c.id)
        if (reason != null) sendControl(c, ControlMessage.Close(reason))
        c.tcp.closeAfterFlush()
        // A connection dropped before getting an index stops here, since it has nothing in joined,
        // relay, indices, speakers or floor.
        if (c.index == 0) return
        joined.remove(c.index)
        relay.remove(c.index)
        indices.release(c.index)
        c.session?.close()
        // Speakers and floor are updated only if this participant held them, each with its own
        // broadcast.
        if (speakers.revoke(c.index)) broadcast(ControlMessage.Speakers(speakerList()))
        if (floor.release(c.index)) floorChanged(null, now())
        listener.log("pokój: ${c.card?.displayName ?: "?"} wyszedł (#${c.index})")
        publish()
    }

    private fun onClosed(tcp: FramedConnection) {
        // Whichever side closed the connection, it ends in drop with no reason.
        synchronized(lock) { conn(tcp)?.let { drop(it, null) } }
    }

    /** Once a second: overdue joins and silent peers are dropped, the floor expires, keepalives go out. */
    fun tick(now: Long) {
        synchronized(lock) {
            if (closed) return
            // Each overdue connection is told CLOSE_TIMEOUT before it goes; an id that is already
            // dropped is skipped.
            for (id in admission.overdue(now)) conns[id]?.let { drop(it, ControlMessage.CLOSE_TIMEOUT) }
            // When a timed floor runs out, the host's own turn is reported to the UI, a
            // participant is sent FloorRelease, and then everyone is told the floor is free.
            floor.expire(now)?.let { holder ->
                if (holder == ControlMessage.HOST_INDEX) listener.hostTurnEnded()
                else joined[holder]?.let { sendControl(it, ControlMessage.FloorRelease(holder)) }
                floorChanged(null, now)
            }
            // The host seals an empty payload with zero sequence and timestamp; its frames go only
            // over UDP, to participants with a learned address, and separately any connection
            // whose TCP side has sent nothing for a second or more gets a control Keepalive.
            val out = relay.sealOwn(0L, 0L, EMPTY, 0, 0, now)
            for (i in 0 until out.count) {
                val c = joined[out.targets[i]] ?: continue
                c.udp?.let { target -> runCatching { udp?.send(DatagramPacket(out.frame(i), out.frame(i).size, target)) } }
                if (now - c.tcp.lastSentAt >= 1_000) sendControl(c, ControlMessage.Keepalive)
            }
        }
    }

    /** The host takes ([on]) or gives back the floor. */
    fun hostTalk(on: Boolean) {
        val now = now()
        synchronized(lock) {
            if (on) {
                // Taking the floor goes through floor.grant without a request and is broadcast
                // right away; giving it back is broadcast only when FloorControl says the host
                // held it.
                floor.grant(ControlMessage.HOST_INDEX, now)
                floorChanged(ControlMessage.HOST_INDEX, now)
            } else if (floor.release(ControlMessage.HOST_INDEX)) {
                floorChanged(null, now)
            }
        }
    }

    /** One Opus frame of the host's own capture, sealed to every participant. */
    fun ownAudio(opus: ByteArray, len: Int, samplePos: Long) {
        val now = now()
        synchronized(lock) {
            // Frames are dropped while the room is closed or while the host may not talk, which in
            // push-to-talk means not holding the floor.
            if (closed || !mayTalk(ControlMessage.HOST_INDEX)) return
            // Sequence and sample position are sent as their low 32 bits, so sequence
            // 0x1_0000_0002 goes out as 2; the counter advances even when there are no targets.
            val out = relay.sealOwn(sequence and 0xFFFF_FFFFL, samplePos and 0xFFFF_FFFFL, opus, 0, len, now)
            sequence++
            for (i in 0 until out.count) joined[out.targets[i]]?.let { sendMedia(it, out.frame(i), now) }
        }
    }

    /** Joins from now on need [p]; those already in stay. */
    fun changePassword(p: RoomPassword) {
        // This runs without the lock; password is volatile and is read under lock in accept, so
        // each new handshake sees the latest value.
        password = p
    }

    fun sourceLocation(point: GeoPoint, atMs: Long) {
        val now = now()
        synchronized(lock) {
            // SourceLocationPolicy decides from the last sent point and time whether this one is
            // broadcast; a skipped point leaves the stored one unchanged.
            if (!SourceLocationPolicy.shouldSend(location, locationSentAt, point, now)) return
            location = point
            locationAt = atMs
            locationSentAt = now
            broadcast(ControlMessage.SourceLocation(point, atMs))
        }
    }

    fun withdrawLocation() {
        synchronized(lock) {
            // Clearing the stored point means later joiners get no SourceLocation; the withdrawal
            // is broadcast even when nothing was shared.
            location = null
            locationAt = null
            locationSentAt = null
            broadcast(ControlMessage.LocationWithdrawn)
        }
    }

    /** The host takes the floor away from whoever holds it. */
    fun interruptFloor() {
        synchronized(lock) {
            // Nothing happens when the floor is free or held by the host itself.
            val holder = floor.holder ?: return
            if (holder == ControlMessage.HOST_INDEX) return
            floor.release(holder)
            joined[holder]?.let { sendControl(it, ControlMessage.FloorRelease(holder)) }
            floorChanged(null, now())
        }
    }

    /** Push-to-talk rooms: may [index] ask for the floor. */
    fun setFloorAllowed(index: Int, allowed: Boolean) {
        synchronized(lock) {
            val c = joined[index] ?: return
            // Repeating the current setting sends nothing; revoking also frees the floor if this
            // participant held it.
            if (c.floorRevoked == !allowed) return
            c.floorRevoked = !allowed
            sendControl(c, if (allowed) ControlMessage.SpeakerGrant else ControlMessage.SpeakerRevoke)
            if (!allowed && floor.release(index)) floorChanged(null, now())
            publish()
        }
    }

    /** Broadcast rooms: grant or take back the speaker role; [onResult] tells whether it changed. */
    fun setSpeaker(index: Int, on: Boolean, onResult: (Boolean) -> Unit) {
        // The result callback runs after the lock is released, so it may call back into the host;
        // an unknown index reports false.
        val changed = synchronized(lock) {
            val c = joined[index] ?: return@synchronized false
            val wasSpeaker = speakers.mayTalk(index)
            // Granting or revoking may leave the role as it was, and only a real change is sent,
            // broadcast and published.
            if (on) speakers.grant(index) else speakers.revoke(index)
            val isSpeaker = speakers.mayTalk(index)
            if (wasSpeaker != isSpeaker) {
                sendControl(c, if (isSpeaker) ControlMessage.SpeakerGrant else ControlMessage.SpeakerRevoke)
                broadcast(ControlMessage.Speakers(speakerList()))
                publish()
            }
            wasSpeaker != isSpeaker
        }
        onResult(changed)
    }

    /** Removes [index]; a [ban] keeps its key out for the rest of the room. */
    fun kick(index: Int, ban: Boolean) {
        synchronized(lock) {
            val c = joined[index] ?: return
            // The ban is recorded by key hex, so admit refuses that key on any later connection.
            if (ban) banned += c.key.toHex()
            sendControl(c, ControlMessage.Kick(if (ban) ControlMessage.BANNED else ControlMessage.KICKED))
            // drop gets no reason because the Kick message above already tells the participant
            // why.
            drop(c, null)
        }
    }

    fun close() {
        synchronized(lock) {
            if (closed) return
            // Setting closed first, under lock, stops tick and ownAudio; the list is copied
            // because drop removes entries from conns.
            closed = true
            for (c in conns.values.toList()) drop(c, ControlMessage.CLOSE_ROOM_CLOSED)
            relay.clear()
        }
        // Closing the sockets outside the lock unblocks accept and receive, and their loops then
        // see closed and return.
        runCatching { server?.close() }
        runCatching { udp?.close() }
    }

    private fun now() = System.currentTimeMillis()

    private companion object {
        // The empty payload that tick seals for keepalives.
        val EMPTY = ByteArray(0)
    }
}
