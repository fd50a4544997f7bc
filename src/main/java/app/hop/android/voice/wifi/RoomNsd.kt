package app.hop.android.voice.wifi

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Advertises/resolves "_hopvoice._tcp" on the local network so peers can be found by their
 * service name rather than an IP. One instance holds a single registration at a time.
 */
class RoomNsd(context: Context) {

    private val nsd = context.getSystemService(NsdManager::class.java)
    private var registration: NsdManager.RegistrationListener? = null

    /** Registers the service. [onName] receives the service name Android actually registered. */
    fun register(name: String, port: Int, onName: (resolvedName: String) -> Unit = {}) {
        unregister()
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) { onName(info.serviceName) }
            override fun onRegistrationFailed(info: NsdServiceInfo, err: Int) {}
            override fun onServiceUnregistered(info: NsdServiceInfo) {}
            override fun onUnregistrationFailed(info: NsdServiceInfo, err: Int) {}
        }
        registration = listener
        val info = NsdServiceInfo().apply {
            serviceName = name
            serviceType = SERVICE_TYPE
            this.port = port
        }
        runCatching { nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener) }
    }

    fun unregister() {
        registration?.let { runCatching { nsd.unregisterService(it) } }
        registration = null
    }

    /**
     * Blocking name -> address lookup: discover for up to [timeoutMs], resolve the first service
     * whose name matches exactly, and return its address. Null on miss. NOT for the main thread.
     */
    fun resolve(name: String, timeoutMs: Long): InetSocketAddress? {
        val latch = LinkedBlockingQueue<Any>(1)
        val discovery = object : NsdManager.DiscoveryListener {
            // Wakes the waiting caller early; anything but an address means a miss.
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) { latch.offer(Unit) }
            override fun onServiceFound(info: NsdServiceInfo) {
                if (info.serviceName != name) return
                // Resolve this match to get the host address.
                runCatching {
                    nsd.resolveService(
                        info,
                        object : NsdManager.ResolveListener {
                            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {}
                            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                                val host = serviceInfo.host ?: return
                                latch.offer(InetSocketAddress(host, serviceInfo.port))
                            }
                        },
                    )
                }
            }
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onServiceLost(info: NsdServiceInfo) {}
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
        }
        val started = runCatching { nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discovery) }
        if (started.isFailure) return null
        val result = latch.poll(timeoutMs, TimeUnit.MILLISECONDS)
        runCatching { nsd.stopServiceDiscovery(discovery) }
        return result as? InetSocketAddress
    }

    companion object {
        const val SERVICE_TYPE = "_hopvoice._tcp"
    }
}
