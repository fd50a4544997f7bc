package app.hop.transport.lan

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import app.hop.core.model.TransportKind
import app.hop.mesh.BatteryProfile
import app.hop.runtime.MeshTransport
import app.hop.runtime.TransportCallbacks
import app.hop.runtime.TransportHealth
import app.hop.runtime.TransportMetrics
import app.hop.transport.tcp.TcpTransport
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * TCP over the local network, with peers found through NSD (DNS-SD).
 *
 * Every device advertises the service type "_hopmesh._tcp." under a random
 * service name "hop-<12 hex>", which is replaced every 15 minutes. Found
 * services are resolved through a queue, and of any two peers only the one
 * with the smaller service name dials, so a pair doesn't connect twice.
 *
 * Failed registrations and browses are retried after 5 s.
 */
class LanTransport(
    private val context: Context,
    private val port: Int = 7700,
    /** Peers to dial directly. */
    staticPeers: List<InetSocketAddress> = emptyList(),
) : MeshTransport {

    private val tcp = TcpTransport(
        port = port,
        id = "lan",
        kind = TransportKind.LOCAL_NETWORK,
        staticPeers = staticPeers,
        limits = TcpTransport.Limits.PHONE,
    )
    override val id: String = "lan"
    override val kind: TransportKind = TransportKind.LOCAL_NETWORK
    override val metrics: TransportMetrics = tcp.metrics

    private val nsd = context.getSystemService(NsdManager::class.java)!!
    private val wifi = context.applicationContext.getSystemService(WifiManager::class.java)
    /**
     * Daemon, so this thread never keeps the process alive by itself.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "hop-lan-nsd").apply { isDaemon = true }
    }

    private var running = false
    private var registration: NsdManager.RegistrationListener? = null
    @Volatile private var registered = false
    @Volatile private var discovering = false
    private var discovery: NsdManager.DiscoveryListener? = null
    private var rotation: ScheduledFuture<*>? = null
    /**
     * Volatile because rotate writes it on the executor while onServiceFound reads it on the NSD
     * callback thread.
     */
    @Volatile private var serviceName: String = newServiceName()
    private var multicastLock: WifiManager.MulticastLock? = null

    /** Found services waiting to be resolved and dialed, keyed by service name. */
    private val resolver = ResolveQueue<NsdServiceInfo>(
        { it.serviceName },
        { info, done ->
            @Suppress("DEPRECATION")
            nsd.resolveService(info, object : NsdManager.ResolveListener {
                override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
                    done(false)
                }
                override fun onServiceResolved(resolved: NsdServiceInfo) {
                    val host = if (Build.VERSION.SDK_INT >= 34) {
                        resolved.hostAddresses.firstOrNull()
                    } else {
                        @Suppress("DEPRECATION") resolved.host
                    }
                    // With no usable address nothing is dialed, yet the entry still counts as
                    // done.
                    host?.hostAddress?.let { tcp.connectTo(it, resolved.port) }
                    done(true)
                }
            })
        },
        { ms, block -> executor.schedule(Runnable { runCatching { block() } }, ms, TimeUnit.MILLISECONDS) },
    )

    override fun start(callbacks: TransportCallbacks) {
        tcp.start(callbacks)
        // Running, registration, discovery and the lock are changed only on this single thread, so
        // start, stop, refresh, rotation and retries never interleave.
        executor.execute {
            if (running) return@execute
            running = true
            // mDNS needs multicast; many OEMs filter it unless a lock is held.
            multicastLock = wifi?.createMulticastLock("hop-mdns")?.apply {
                // Not reference counted, so the single release in stop frees it however many times
                // it was acquired.
                setReferenceCounted(false)
                // A failed acquire still lets registration and browsing go ahead.
                runCatching { acquire() }
            }
            register()
            discover()
            // Periodic rotation of the advertised name.
            rotation = executor.scheduleWithFixedDelay(
                { runCatching { rotate() } },
                TOKEN_ROTATION_MS,
                TOKEN_ROTATION_MS,
                TimeUnit.MILLISECONDS,
            )
        }
    }

    override fun stop() {
        executor.execute {
            if (!running) return@execute
            running = false
            rotation?.cancel(false); rotation = null
            unregister()
            discovery?.let { runCatching { nsd.stopServiceDiscovery(it) } }
            discovery = null
            // Drops pending entries so services found before stopping are not dialed afterwards.
            resolver.clear()
            runCatching { multicastLock?.release() }
        }
        // Runs at once on the caller's thread, possibly before the NSD teardown queued above.
        tcp.stop()
    }

    // ---- advertising: "hop-<12 hex>" ----

    private fun register() {
        if (!running) return
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) {
                // Identity checks make callbacks from a listener already replaced by unregister or
                // rotate leave the flag alone.
                if (registration === this) registered = true
            }
            override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                registered = false
                // Retry with this listener only if it is still the current one.
                executor.schedule(
                    { if (registration === this) { registration = null; register() } },
                    RETRY_MS,
                    TimeUnit.MILLISECONDS,
                )
            }
            override fun onServiceUnregistered(info: NsdServiceInfo) {}
            override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {}
        }
        val info = NsdServiceInfo().apply {
            setServiceName(serviceName)
            setServiceType(SERVICE_TYPE)
            port = this@LanTransport.port
        }
        // Set before registerService, because the failure callbacks and retries compare against
        // this field.
        registration = listener
        val result = runCatching { nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener) }
        if (result.isFailure) {
            // The call itself threw; retry later.
            executor.schedule(
                { if (registration === listener) { registration = null; register() } },
                RETRY_MS,
                TimeUnit.MILLISECONDS,
            )
        }
    }

    private fun unregister() {
        registration?.let { runCatching { nsd.unregisterService(it) } }
        registration = null
        registered = false
    }

    /**
     * Re-registers the current name, restarts browsing with an empty resolve
     * queue, and kicks the TCP side, e.g. after a network change.
     */
    fun refresh() {
        executor.execute {
            if (!running) return@execute
            unregister()
            discovery?.let { runCatching { nsd.stopServiceDiscovery(it) } }
            discovery = null
            // Cleared here because the replacement listener only sets it again once its browse has
            // started.
            discovering = false
            resolver.clear()
            register()
            discover()
        }
        tcp.kick()
    }

    override fun health(): TransportHealth {
        val base = tcp.health()
        // After stop the NSD flags may be stale, so only the TCP status is reported.
        if (!running) return base
        val mdns = listOf(
            if (registered) "nsd registered" else "nsd not registered",
            if (discovering) "browsing" else "not browsing",
        )
        return TransportHealth(base.healthy, (mdns + base.detail).joinToString(" · "))
    }

    // ---- discovery: service type, dial deterministically ----

    private fun discover() {
        if (!running) return
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {
                if (discovery === this) discovering = true
            }
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                discovering = false
                // Same pattern as [register]: retry only if this listener is still
                // the current one, so a stale failure cannot start a second browse.
                executor.schedule(
                    { if (discovery === this) { discovery = null; discover() } },
                    RETRY_MS,
                    TimeUnit.MILLISECONDS,
                )
            }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onServiceFound(info: NsdServiceInfo) {
                // Deterministic role split: only the smaller service-name dials.
                if (shouldDial(serviceName, info.serviceName)) resolver.add(info)
            }
            override fun onServiceLost(info: NsdServiceInfo) {}
        }
        discovery = listener
        val result = runCatching { nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener) }
        if (result.isFailure) {
            executor.schedule(
                { if (discovery === listener) { discovery = null; discover() } },
                RETRY_MS,
                TimeUnit.MILLISECONDS,
            )
        }
    }

    private fun rotate() {
        if (!running) return
        // The old name is withdrawn before the new one goes up, so there is a short gap with
        // nothing advertised. Existing TCP links are untouched.
        unregister()
        serviceName = newServiceName()
        register()
    }

    // ---- MeshTransport: delegate data plane to TCP ----

    fun connectTo(host: String, port: Int, onResult: ((TcpTransport.DialResult) -> Unit)? = null) {
        tcp.connectTo(host, port, onResult)
    }

    override fun send(linkId: String, sendId: Long, bytes: ByteArray) =
        tcp.send(linkId, sendId, bytes)

    override fun close(linkId: String) = tcp.close(linkId)

    override fun setProfile(profile: BatteryProfile) {}

    override fun isAvailable(): Boolean = true

    companion object {
        const val SERVICE_TYPE = "_hopmesh._tcp."
        /**
         * 15 × 60 × 1000 = 900,000 ms, used as both the first delay and the period.
         */
        const val TOKEN_ROTATION_MS = 15 * 60 * 1000L
        private const val RETRY_MS = 5_000L

        /** "hop-" followed by 6 random bytes as hex: fresh randomness each call. */
        private fun newServiceName(): String {
            // 6 bytes become 12 hex characters, giving a 16-character name.
            val bytes = ByteArray(6)
            SecureRandom().nextBytes(bytes)
            // "%02x" on a Byte always yields two digits, negative bytes included, so every name
            // has the same length.
            return "hop-" + bytes.joinToString("") { "%02x".format(it) }
        }

        /**
         * Deterministic role split: the initiator is chosen by service-name order
         * (smaller name dials). Pure and order-symmetric so both sides always agree.
         */
        internal fun shouldDial(ours: String, found: String): Boolean =
            found.startsWith("hop-") && found != ours && ours < found
    }
}
