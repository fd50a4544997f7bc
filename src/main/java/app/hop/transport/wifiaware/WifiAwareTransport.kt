/*
 * Runs a Wi-Fi Aware mesh transport in which every peer connection ends up as a TCP link owned by
 * the inner TcpTransport. Attaching yields a session that both publishes this side's token and
 * subscribes to the same service. Discovery messages then drive the handshake that builds one
 * DataPath per peer. Attach, discovery and network callbacks are delivered on one handler thread,
 * and start, stop and socket hand-offs post to it, so session and path state change on that
 * thread. The accept and dial threads only block on sockets and hand the result back through
 * adopt. Every teardown goes through release, which updates the redial backoff, unregisters the
 * network request, closes the listening socket and, if asked, closes the TCP link.
 */
package app.hop.transport.wifiaware

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.aware.AttachCallback
import android.net.wifi.aware.DiscoverySessionCallback
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.PublishConfig
import android.net.wifi.aware.PublishDiscoverySession
import android.net.wifi.aware.SubscribeConfig
import android.net.wifi.aware.SubscribeDiscoverySession
import android.net.wifi.aware.WifiAwareManager
import android.net.wifi.aware.WifiAwareNetworkInfo
import android.net.wifi.aware.WifiAwareNetworkSpecifier
import android.net.wifi.aware.WifiAwareSession
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import androidx.annotation.RequiresApi
import app.hop.core.model.TransportKind
import app.hop.mesh.BatteryProfile
import app.hop.runtime.MeshTransport
import app.hop.runtime.TransportCallbacks
import app.hop.runtime.TransportHealth
import app.hop.runtime.TransportMetrics
import app.hop.transport.common.RedialBackoff
import app.hop.transport.tcp.TcpTransport
import java.net.Inet6Address
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import kotlin.jvm.Volatile

/**
 * Wi-Fi Aware (NAN) mesh transport.
 *
 * Each side both publishes and subscribes. On discovery the subscriber compares its random 8-byte
 * token with the peer's; the side with the lexicographically LOWER token is the requester and
 * sends `HOPREQ`. The responder opens a ServerSocket, requests the data path and answers `HOPACK`;
 * the requester then requests its side of the data path and dials the responder over TCP.
 */
@SuppressLint("MissingPermission") // permission is checked at runtime in isAvailable()
class WifiAwareTransport(private val context: Context) : MeshTransport {
    override val id = "aware"
    override val kind = TransportKind.WIFI_AWARE
    /**
     * The same metrics object is passed to the inner TCP transport below.
     */
    override val metrics = TransportMetrics(50_000, 5, 5, 8)

    // TCP carries the actual mesh frames over the NDP-bound network.
    private val tcp = TcpTransport(null, id = id, kind = kind, metrics = metrics)

    /**
     * May be null when the device has no Wi-Fi Aware service, so isAvailable and start use safe
     * calls on it.
     */
    private val aware = context.getSystemService(WifiAwareManager::class.java)
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    /**
     * The thread is started at construction, and its looper receives every platform callback
     * registered with handler below.
     */
    private val thread = HandlerThread("hop-aware").apply { start() }
    internal val handler = Handler(thread.looper)
    /**
     * Read and written on the handler thread; it makes a repeated start or stop a no-op and
     * suppresses failure reporting and backoff accounting after stop.
     */
    private var running = false

    internal var session: WifiAwareSession? = null
    private var publish: PublishDiscoverySession? = null
    private var subscribe: SubscribeDiscoverySession? = null

    /** The last asynchronous platform failure. Success callbacks deliberately do not clear this. */
    @Volatile internal var broken: String? = null
    override fun setProfile(profile: BatteryProfile) = Unit
    /**
     * When running, the transport is healthy only if no platform failure is recorded and TCP is
     * healthy; the detail reads, for example, "publishing · subscribed · " followed by the TCP
     * detail.
     */
    override fun health() = if (!running) TransportHealth(true, "stopped")
        else TransportHealth(broken == null && tcp.health().healthy, listOfNotNull(
            broken, if (publish != null) "publishing" else null,
            if (subscribe != null) "subscribed" else null, tcp.health().detail).joinToString(" · "))

    internal val random = SecureRandom()
    /**
     * Advertised as the publish service-specific info and compared with each discovered peer's
     * token to pick the requester.
     */
    private var token = ByteArray(8).also { random.nextBytes(it) }
    
    // rotate the service-specific token periodically
    internal val rotate = object : Runnable {
        // Once stop clears running, the chain ends because the task no longer reschedules itself.
        override fun run() {
            if (!running) return
            token = ByteArray(8).also { random.nextBytes(it) }
            // The new token reaches peers only through a rebuilt config, because publishConfig
            // copies the token at build time.
            runCatching { publish?.updatePublish(publishConfig()) }
            handler.postDelayed(this, TOKEN_ROTATION_MS)
        }
    }

    // Wi-Fi Aware data paths need API 29+.  Not having it is not an application failure.
    override fun isAvailable(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        val pm = context.packageManager
        if (!pm.hasSystemFeature(PackageManager.FEATURE_WIFI_AWARE)) return false
        // The permission checked depends on API level: NEARBY_WIFI_DEVICES from API 33, fine
        // location below that.
        val nearby =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.NEARBY_WIFI_DEVICES
            else Manifest.permission.ACCESS_FINE_LOCATION
        if (context.checkSelfPermission(nearby) != PackageManager.PERMISSION_GRANTED) return false
        return aware?.isAvailable == true
    }


    override fun start(callbacks: TransportCallbacks) {
        // The checks run on the handler thread, so two start calls in a row attach only once.
        handler.postSafely {
            if (running || !isAvailable()) return@postSafely
            running = true
            broken = null
            // TCP is started with the wrapped callbacks before attaching, so it is ready to adopt
            // sockets as soon as a data path forms.
            tcp.start(tracking(callbacks))
            aware?.attach(object : AttachCallback() {
                override fun onAttached(s: WifiAwareSession) {
                    session = s
                    s.publish(publishConfig(), publishCallback, handler)
                    s.subscribe(
                        SubscribeConfig.Builder().setServiceName(SERVICE).build(),
                        subscribeCallback, handler)
                    // Removing any pending rotation first keeps a second attach from starting a
                    // second rotation chain.
                    handler.removeCallbacks(rotate)
                    handler.postDelayed(rotate, TOKEN_ROTATION_MS)
                }

                // running stays true after a failure, so health reports the transport as unhealthy
                // rather than stopped.
                override fun onAttachFailed() { broken = "attach failed" }

                override fun onAwareSessionTerminated() {
                    if (running) broken = "aware session terminated"
                }
            }, handler)
        }
    }

    override fun stop() {
        handler.postSafely {
            if (!running) return@postSafely
            // running is cleared before paths are released, so release does no backoff accounting
            // during shutdown.
            running = false
            handler.removeCallbacks(rotate)
            backoff.clear()
            // Links are not closed here; the tcp.stop call at the end of this block handles them.
            paths.clear().forEach { release(it, closeLink = false) }
            // Each close is wrapped separately, so one failing close does not skip the rest.
            runCatching { publish?.close() }
            runCatching { subscribe?.close() }
            runCatching { session?.close() }
            publish = null
            subscribe = null
            session = null
            tcp.stop()
        }
    }

    // close the path if transport abstraction detects the link down
    private fun tracking(inner: TransportCallbacks): TransportCallbacks =
        object : TransportCallbacks by inner {
            override fun onLinkDown(linkId: String) {
                // The link is already down, so the path is released without closing it again; the
                // inner callback is notified at once, not on the handler.
                handler.postSafely { paths.linkDown(linkId)?.let { release(it, closeLink = false) } }
                inner.onLinkDown(linkId)
            }
        }

    /**
     * Frames go straight to TCP by link id; no Aware state is consulted.
     */
    override fun send(linkId: String, sendId: Long, bytes: ByteArray) = tcp.send(linkId, sendId, bytes)
    override fun close(linkId: String) = tcp.close(linkId)

    // token logic determining control role
    internal fun less(a: ByteArray, b: ByteArray): Boolean {
        for (i in 0 until minOf(a.size, b.size)) {
            // Bytes are compared unsigned: for a = [0x01, 0xFF] and b = [0x01, 0x80], index 1
            // gives 255 - 128 > 0, so the result is false. Without the mask, 0xFF would count as
            // -1.
            val d = (a[i].toInt() and 0xff) - (b[i].toInt() and 0xff)
            if (d != 0) return d < 0
        }
        // With a shared prefix the shorter array is lower; equal tokens give false on both sides,
        // so neither side sends a request.
        return a.size < b.size
    }

    // per-peer data path state
    internal inner class DataPath(val peer: PeerHandle) {
        /**
         * Set only on the responder, and closed after its single accept or on release.
         */
        var server: ServerSocket? = null
        var callback: ConnectivityManager.NetworkCallback? = null
        /**
         * Set once the link is bound; release uses it to choose between reporting a link drop and
         * a failed attempt to the backoff.
         */
        var linkedAt: Long? = null
        /**
         * Makes release idempotent and lets late network, accept and dial callbacks tell that the
         * path is gone.
         */
        var released = false
        // release a path that has not linked up within the path timeout
        val timeout = Runnable { if (!released && !paths.hasLink(this)) release(this) }
    }

    private fun newPath(peer: PeerHandle): DataPath? {
        val path = DataPath(peer)
        when (val added = paths.add(peer, path)) {
            // At capacity the caller abandons the handshake; an older path for the same peer, if
            // reported as replaced, is released and its link closed.
            DataPaths.Added.Full -> return null
            is DataPaths.Added.Ok -> added.replaced?.let(::release)
        }
        // Each path gets its own deadline, which release cancels.
        handler.postDelayed(path.timeout, PATH_TIMEOUT_MS)
        return path
    }

    internal val paths = DataPaths<PeerHandle, DataPath>(MAX_PATHS, PATH_TIMEOUT_MS)
    /**
     * Consulted before requesting and told about every link up, link down and failure for each
     * peer.
     */
    internal val backoff = RedialBackoff<PeerHandle>()

    // --- discovery & deterministic role negotiation ---

    internal val subscribeCallback = object : DiscoverySessionCallback() {
        override fun onSubscribeStarted(s: SubscribeDiscoverySession) { subscribe = s }
        override fun onSessionConfigFailed() { if (running) broken = "subscribe failed" }
        override fun onSessionTerminated() {
            subscribe = null
            if (running) broken = "subscribe terminated"
        }

        /**
         * Role tie-break: the side with the lower token is the requester and sends HOPREQ;
         * the other side waits to be asked.
         */
        override fun onServiceDiscovered(peer: PeerHandle, serviceSpecificInfo: ByteArray?, matchFilter: List<ByteArray>) {
            // A peer that advertises no service-specific info is ignored.
            val theirToken = serviceSpecificInfo ?: return
            val now = SystemClock.elapsedRealtime()
            // Only the lower-token side proceeds, and only if backoff allows this peer now and
            // DataPaths records the pending request that a later ACK must match.
            if (!less(token, theirToken) || !backoff.canDial(peer, now) || !paths.request(peer, now)) return
            subscribe?.sendMessage(peer, 1, REQ)
        }

        override fun onMessageReceived(peer: PeerHandle, message: ByteArray) {
            // Only act on a HOPACK that answers a pending request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && message.contentEquals(ACK) && paths.confirmed(peer, SystemClock.elapsedRealtime()))
                // The SDK check in the condition satisfies the API 29 requirement of
                // requestAsInitiator.
                requestAsInitiator(peer)
        }
    }

    internal val publishCallback = object : DiscoverySessionCallback() {
        override fun onPublishStarted(s: PublishDiscoverySession) { publish = s }
        override fun onSessionConfigFailed() { if (running) broken = "publish failed" }
        override fun onSessionTerminated() {
            publish = null
            if (running) broken = "publish terminated"
        }

        override fun onMessageReceived(peer: PeerHandle, message: ByteArray) {
            // HOPREQ arrives as a directed message from the requester.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && message.contentEquals(REQ)) prepareAsResponder(peer)
        }
    }

    internal fun publishConfig() = PublishConfig.Builder()
        .setServiceName(SERVICE).setServiceSpecificInfo(token).build()

    @RequiresApi(Build.VERSION_CODES.Q)
    internal fun prepareAsResponder(peer: PeerHandle) {
        val pub = publish ?: return
        // Without a publish session there is no specifier to build, so the request is dropped.
        val path = newPath(peer) ?: return
        // Only answer HOPACK once the listening socket exists.
        val server = runCatching { ServerSocket(/* port */ 0).apply { soTimeout = 30_000 } }
            .getOrElse { release(path); return }
        path.server = server
        // The listening port is put into the specifier, and the initiator reads it back from
        // WifiAwareNetworkInfo.
        val spec =
            WifiAwareNetworkSpecifier.Builder(pub, peer)
                .setPskPassphrase(PSK).setPort(server.localPort).build()
        request(path, spec) { _, _ ->
            Thread({
                val socket = runCatching { server.accept() }.getOrNull()
                runCatching { server.close() }
                if (socket == null) handler.postSafely { release(path) } else adopt(path, socket)
            }, "hop-aware-accept").apply { isDaemon = true }.start()
        }
        // The ACK goes out right after the network request is filed, without waiting for the data
        // path to come up.
        pub.sendMessage(peer, 2, ACK)
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    internal fun requestAsInitiator(peer: PeerHandle) {
        val sub = subscribe ?: return
        val path = newPath(peer) ?: return
        // No port is set on this side; the responder's address and port arrive in the
        // capabilities' transport info.
        val spec = WifiAwareNetworkSpecifier.Builder(sub, peer)
            .setPskPassphrase(PSK).build()
        request(path, spec) { network, caps ->
            val info = caps.transportInfo as? WifiAwareNetworkInfo
            val address = info?.peerIpv6Addr as? Inet6Address
            val port = info?.port?.takeIf { it > 0 }
            if (address == null || port == null) {
                release(path)
                return@request
            }
            Thread({
                val socket = runCatching {
                    // The socket comes from the Aware network's socket factory, so the connection
                    // uses that data path, with a 10 s connect timeout.
                    network.socketFactory.createSocket().apply {
                        connect(InetSocketAddress(address, port), DIAL_TIMEOUT_MS)
                    }
                }.getOrNull()
                if (socket == null) handler.postSafely { release(path) } else adopt(path, socket)
            }, "hop-aware-dial").apply { isDaemon = true }.start()
        }
    }

    private fun adopt(path: DataPath, socket: Socket) {
        // This runs on the accept or dial thread; a failed adoption closes the socket and releases
        // the path on the handler.
        val linkId = runCatching { tcp.adopt(socket) }.getOrNull()
        if (linkId == null) {
            runCatching { socket.close() }
            handler.postSafely { release(path) }
            return
        }
        handler.postSafely {
            // The path may have been released while the socket was connecting, or the bind may be
            // refused; either way the new link is closed.
            if (path.released || !paths.bind(linkId, path.peer, path)) {
                tcp.close(linkId)
            } else {
                path.linkedAt = SystemClock.elapsedRealtime()
                backoff.linkUp(path.peer, requireNotNull(path.linkedAt))
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun request(path: DataPath, spec: WifiAwareNetworkSpecifier, onReady: (Network, NetworkCapabilities) -> Unit) {
        val req = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
            .setNetworkSpecifier(spec).build()
        val callback = object : ConnectivityManager.NetworkCallback() {
            private var done = false
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                // Capabilities may be reported more than once;
                // onReady must run once.
                if (!done && !path.released) {
                    done = true
                    onReady(network, caps)
                }
            }
            override fun onUnavailable() { if (!path.released) release(path) }
            override fun onLost(network: Network) { if (!path.released) release(path) }
        }
        path.callback = callback
        // If no network arrives within 30 s, onUnavailable releases the path.
        connectivity!!.requestNetwork(req, callback, handler, 30_000)
    }

    internal fun release(path: DataPath, closeLink: Boolean = true) {
        // Releasing twice is a no-op.
        if (path.released) return
        path.released = true
        handler.removeCallbacks(path.timeout)
        if (running) {
            val now = SystemClock.elapsedRealtime()
            // A path that had linked counts as a link drop for the backoff; one that never linked
            // counts as a failure.
            if (path.linkedAt != null) backoff.linkDown(path.peer, now)
            else backoff.failed(path.peer, now)
        }
        // Returns the bound link id, if any, for this exact path.
        val link = paths.remove(path.peer, path)
        runCatching { path.callback?.let { connectivity!!.unregisterNetworkCallback(it) } }
        path.callback = null
        runCatching { path.server?.close() }
        path.server = null
        // This closes the mesh overlay, not the Android NetworkRequest. The request's callback is an
        // independent platform resource and must be unregistered above.
        if (closeLink) link?.let(tcp::close)
    }

    // runs the block on the handler, swallowing any failure
    internal fun Handler.postSafely(block: () -> Unit) {
        // An exception inside block is discarded instead of propagating out of the looper.
        post { runCatching { block() } }
    }

    companion object {
        private const val SERVICE = "hop-mesh-v1"
        private const val PSK = "hop-mesh-v1-datapath"
        internal val REQ = "HOPREQ".toByteArray()
        internal val ACK = "HOPACK".toByteArray()
        /**
         * Caps concurrent data paths; newPath refuses a new one when DataPaths reports it is full.
         */
        const val MAX_PATHS = 6
        const val PATH_TIMEOUT_MS = 30_000L
        /**
         * 15 minutes, i.e. 900,000 ms between token rotations.
         */
        const val TOKEN_ROTATION_MS = 15 * 60_000L
        private const val DIAL_TIMEOUT_MS = 10_000
    }
}
