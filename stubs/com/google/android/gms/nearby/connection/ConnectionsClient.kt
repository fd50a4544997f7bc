// Stand-in for Google Play services Nearby Connections (not served here): the members the app calls.
package com.google.android.gms.nearby.connection

import com.google.android.gms.tasks.Task

interface ConnectionsClient {
    fun startAdvertising(name: String, serviceId: String, callback: ConnectionLifecycleCallback, options: AdvertisingOptions): Task<Void>
    fun startDiscovery(serviceId: String, callback: EndpointDiscoveryCallback, options: DiscoveryOptions): Task<Void>
    fun requestConnection(name: String, endpointId: String, callback: ConnectionLifecycleCallback, options: ConnectionOptions): Task<Void>
    fun acceptConnection(endpointId: String, callback: PayloadCallback): Task<Void>
    fun rejectConnection(endpointId: String): Task<Void>
    fun sendPayload(endpointId: String, payload: Payload): Task<Void>
    fun cancelPayload(payloadId: Long): Task<Void>
    fun disconnectFromEndpoint(endpointId: String)
    fun stopAdvertising()
    fun stopDiscovery()
    fun stopAllEndpoints()
}

/**
 * Only STATUS_OK is defined; the real class has many more codes, such as failures and
 * already-connected.
 */
object ConnectionsStatusCodes {
    const val STATUS_OK = 0
}

/**
 * Only P2P_CLUSTER exists here; Play services also defines P2P_STAR and P2P_POINT_TO_POINT.
 */
class Strategy private constructor(private val name: String) {
    override fun toString() = name

    companion object {
        @JvmField val P2P_CLUSTER = Strategy("P2P_CLUSTER")
    }
}

/**
 * The options are stored privately with no getters, unlike the real class, whose values, such as
 * the strategy, can be read back.
 */
class AdvertisingOptions private constructor(private val strategy: Strategy?, private val lowPower: Boolean, private val connectionType: Int, private val disruptiveUpgrade: Boolean) {
    class Builder {
        private var strategy: Strategy? = null
        private var lowPower = false
        private var connectionType = 0
        private var disruptiveUpgrade = true
        fun setStrategy(strategy: Strategy) = apply { this.strategy = strategy }
        fun setLowPower(lowPower: Boolean) = apply { this.lowPower = lowPower }
        fun setConnectionType(type: Int) = apply { connectionType = type }
        fun setDisruptiveUpgrade(disruptive: Boolean) = apply { disruptiveUpgrade = disruptive }
        fun build() = AdvertisingOptions(strategy, lowPower, connectionType, disruptiveUpgrade)
    }
}

class DiscoveryOptions private constructor(private val strategy: Strategy?, private val lowPower: Boolean) {
    class Builder {
        private var strategy: Strategy? = null
        private var lowPower = false
        fun setStrategy(strategy: Strategy) = apply { this.strategy = strategy }
        fun setLowPower(lowPower: Boolean) = apply { this.lowPower = lowPower }
        fun build() = DiscoveryOptions(strategy, lowPower)
    }
}

class ConnectionOptions private constructor(private val lowPower: Boolean, private val connectionType: Int, private val disruptiveUpgrade: Boolean) {
    class Builder {
        private var lowPower = false
        private var connectionType = 0
        private var disruptiveUpgrade = true
        fun setLowPower(lowPower: Boolean) = apply { this.lowPower = lowPower }
        fun setConnectionType(type: Int) = apply { connectionType = type }
        fun setDisruptiveUpgrade(disruptive: Boolean) = apply { disruptiveUpgrade = disruptive }
        fun build() = ConnectionOptions(lowPower, connectionType, disruptiveUpgrade)
    }
}
