package app.hop.android.real

import app.hop.android.i18n.tr
import app.hop.core.model.TransportKind
import app.hop.runtime.MeshTransport
import app.hop.runtime.TransportCallbacks
import app.hop.runtime.TransportMetrics
import app.hop.transport.tcp.PinnedTls
import app.hop.transport.tcp.RelayAddress
import app.hop.transport.tcp.TcpTransport
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLSocketFactory

/**
 * Internet transport: a single outbound TCP line (optionally TLS, optionally pinned) to a relay.
 *
 * The link itself is [TcpTransport]'s; this class is only the address and the lifecycle.
 */
class InternetTransport : MeshTransport {
    /** Bytes moved through the relay, both directions. */
    val bytes = AtomicLong(0)

    private var callbacks: TransportCallbacks? = null
    private var inner: TcpTransport? = null
    private var current: Relay? = null

    /** The relay we last WANTED (null = internet disabled). Survives stop(), so a later start()
     *  or redial can find the endpoint again. */
    @Volatile private var wanted: Relay? = null

    override val id = "inet"
    override val kind = TransportKind.INTERNET

    override fun isAvailable() = true

    override val metrics = TransportMetrics(bandwidthKbps = 5000, latencyMs = 80, batteryCost = 6, reliability = 6)

    /** One relay endpoint: where, whether it's TLS, and its certificate pin. */
    data class Relay(val host: String, val port: Int, val tls: Boolean, val pin: String? = null) {
        override fun toString(): String = "${if (tls) "tls://" else ""}$host:$port${pin?.let { "#pin=$it" } ?: ""}"

        companion object {
            const val DEFAULT = "tls://relay.example:7443#pin=O4QN3lBLHkOMYoN+Gzveh3y0C+C2RmNVaNYJN/zLbRY=,sxfMpljZOyaeLs8DtLQtxwQayGq3YeXAstVGVniuNgc="
            // Former defaults, only read to migrate stored values to [DEFAULT].
            private val FORMER_DEFAULTS = setOf(
                "tls://203.0.113.10:7443#pin=O4QN3lBLHkOMYoN+Gzveh3y0C+C2RmNVaNYJN/zLbRY=",
                "tls://203.0.113.10:7443#pin=O4QN3lBLHkOMYoN+Gzveh3y0C+C2RmNVaNYJN/zLbRY=,sxfMpljZOyaeLs8DtLQtxwQayGq3YeXAstVGVniuNgc=",
            )

            /** Never-configured (null) → [DEFAULT]; a former default → [DEFAULT]; anything else →
             *  what was stored. */
            fun migrateStored(stored: String?): String? =
                when (val s = stored?.trim()) {
                    // Only a null value becomes DEFAULT. An explicit stored value, even a blank
                    // one, is kept exactly as stored (untrimmed), because trimming is used only to
                    // compare against FORMER_DEFAULTS.
                    null -> DEFAULT
                    in FORMER_DEFAULTS -> DEFAULT
                    else -> stored
                }

            /** Parses a relay address via [RelayAddress]; multiple pins are joined with commas. */
            fun parse(s: String): Relay? =
                RelayAddress.parse(s)?.let {
                    // An empty pin list becomes null, so a non-null pin always holds at least one
                    // pin.
                    Relay(it.host, it.port, it.tls, it.pins.takeIf { p -> p.isNotEmpty() }?.joinToString(","))
                }
        }
    }

    /** True while the line is up. */
    val connected: Boolean get() = (inner?.linkCount ?: 0) > 0
    val relay: Relay? get() = current

    /** When we last had a relay line up, and when it last dropped within 20 s of coming up.
     *  Used by [problem]'s hint about a line that breaks right after connecting. */
    @Volatile private var upAt = 0L
    @Volatile private var droppedAt = 0L

    /**
     * Why this line ISN'T up, in the user's terms, derived from the last dial failure.
     * Null while connected or when no relay is wanted.
     */
    val problem: String?
        get() {
            if (connected || wanted == null) return null
            // A recorded dial failure takes priority over the early-drop hint. The hint is shown
            // only when no failure is known.
            val f = inner?.lastFailure ?: return when {
                droppedAt > 0 -> tr("Połączenie z przekaźnikiem zrywa się zaraz po nawiązaniu.")
                else -> null
            }
            val e = f.error
            val m = e.message.orEmpty().lowercase()
            return when {
                e is UnknownHostException -> tr("Nie znam adresu przekaźnika — telefon nie ma internetu albo DNS nie działa.")
                e is NoRouteToHostException || "enetunreach" in m || "network is unreachable" in m ->
                    tr("Telefon nie ma teraz internetu (dane komórkowe / Wi‑Fi).")
                // A ConnectException without "econnrefused" falls through to the stage checks
                // below.
                e is ConnectException && "econnrefused" in m ->
                    tr("Przekaźnik odmówił połączenia (serwer nie działa).")
                // The stage-specific branches come after the network-level ones, so a DNS or
                // routing error is reported as such whatever the stage.
                f.stage == "tcp" && e is SocketTimeoutException ->
                    tr("Przekaźnik nie odpowiada. Sieć może blokować port {0} albo serwer jest wyłączony.", f.port)
                // Pin mismatch during the TLS handshake.
                f.stage == "tls" && "pinned" in m ->
                    tr("Klucz przekaźnika się nie zgadza — połączenie odrzucone dla bezpieczeństwa.")
                f.stage == "tls" && e is SocketTimeoutException ->
                    tr("Połączenie z przekaźnikiem jest, ale szyfrowanie (TLS) nie kończy się — sieć je przerywa.")
                f.stage == "tls" ->
                    tr("Szyfrowane połączenie (TLS) nie powiodło się: {0}{1}",
                        e.javaClass.simpleName, e.message?.let { ": $it" }.orEmpty())
                else -> tr("Nie mogę połączyć: {0}{1}", e.javaClass.simpleName, e.message?.let { ": $it" }.orEmpty())
            }
        }

    @Synchronized
    override fun start(callbacks: TransportCallbacks) {
        // Wrapping here is what feeds bytes, upAt and droppedAt, so every inner transport must get
        // this wrapper rather than the raw callbacks.
        this.callbacks = counting(callbacks)
        apply()
    }

    @Synchronized override fun stop() {
        inner?.stop()
        inner = null
        current = null
        callbacks = null
    }

    /**
     * Point the transport at [relay], or disconnect by passing null. Changing the endpoint drops
     * the live line first.
     */
    @Synchronized fun update(relay: Relay?) {
        wanted = relay
        apply()
    }

    private fun apply() {
        // Before start() there are no callbacks, so update() only records wanted and start() dials
        // it later.
        val cb = callbacks ?: return
        val target = wanted
        // Rebuilds only when the target changed, or the target is unchanged but no line object
        // exists. Because stop() clears current and keeps wanted, start() after stop() always
        // dials wanted again.
        if (target == current && (target == null || inner != null)) return
        inner?.stop()
        inner = null
        current = null
        if (target == null) return

        val transport = TcpTransport(
            port = null,
            staticPeers = listOf(InetSocketAddress.createUnresolved(target.host, target.port)),
            id = id,
            kind = kind,
            metrics = metrics,
            // A pinned endpoint uses the pinned factory; plain TLS uses the system default verification.
            sslFactory = when {
                // A pin takes precedence over the tls flag, so a pinned relay gets the pinned
                // factory even if tls is false.
                target.pin != null -> PinnedTls.socketFactory(target.pin)
                target.tls -> SSLSocketFactory.getDefault() as SSLSocketFactory
                else -> null
            },
            // Phone limits, with silent peers dropped after DEAD_PEER_MS.
            limits = TcpTransport.Limits.PHONE.copy(
                idleLimitMs = DEAD_PEER_MS,
            ),
        )
        transport.start(cb)
        inner = transport
        current = target
    }

    /**
     * Redial the relay. A no-op when a line is up that came up less than [freshMs] ago.
     */
    @Synchronized fun redial(freshMs: Long) {
        wanted ?: return
        callbacks ?: return
        // Example: freshMs = 30_000 with the line up for 10 s gives a no-op. If it has been up for
        // 40 s, or is down, it redials.
        val alive = connected && System.currentTimeMillis() - upAt < freshMs
        if (alive) return
        val transport = inner
        // With no inner transport, apply() builds one. Otherwise the existing one is reconnected
        // in place.
        if (transport == null) apply() else transport.reconnect(freshMs)
    }

    /**
     * Abandon the backoff and dial now, if a relay is wanted.
     */
    fun kick() {
        wanted ?: return
        // With no inner transport this does nothing. Dialing itself happens only through apply().
        inner?.kick()
    }

    /**
     * Per-peer state detail plus the dead-peer drop count, or "off" / "not started".
     */
    fun detail(): String =
        inner?.let { (it.staticPeerStates() + "dead-peer drops ${it.idleDrops}").joinToString(" · ") }
            ?: if (wanted == null) "off" else "not started"

    override fun send(linkId: String, sendId: Long, bytes: ByteArray) {
        // Without a line the send is reported as failed right away.
        this.bytes.addAndGet(bytes.size.toLong())
        val t = inner ?: run { callbacks?.onSendComplete(linkId, sendId, false); return }
        t.send(linkId, sendId, bytes)
    }

    override fun close(linkId: String) { inner?.close(linkId) }

    /** Counts every received frame and tracks link up/down times, then passes events on untouched. */
    private fun counting(cb: TransportCallbacks) = object : TransportCallbacks {
        override fun onLinkUp(linkId: String, addressGroup: String?) {
            upAt = System.currentTimeMillis(); droppedAt = 0; cb.onLinkUp(linkId, addressGroup)
        }
        // The single-argument form goes through the two-argument one, so upAt and droppedAt are
        // updated on either path.
        override fun onLinkUp(linkId: String) = onLinkUp(linkId, null)
        override fun onLinkDown(linkId: String) {
            // Only a drop within 20 s of the last link-up counts. Up at t and down at t+5 s sets
            // droppedAt, while down at t+30 s leaves it unchanged. The next link-up resets it to
            // 0.
            if (System.currentTimeMillis() - upAt < 20_000) droppedAt = System.currentTimeMillis()
            cb.onLinkDown(linkId)
        }
        override fun onReceive(linkId: String, bytes: ByteArray) {
            this@InternetTransport.bytes.addAndGet(bytes.size.toLong()); cb.onReceive(linkId, bytes)
        }
        override fun awaitCapacity(linkId: String) = cb.awaitCapacity(linkId)
        override fun onSendComplete(linkId: String, sendId: Long, success: Boolean) = cb.onSendComplete(linkId, sendId, success)
    }

    companion object {
        /** Idle limit after which a silent relay peer is dropped. */
        const val DEAD_PEER_MS = 100_000L
    }
}
