package app.hop.transport.nearby

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.hop.core.model.TransportKind
import app.hop.mesh.BatteryProfile
import app.hop.runtime.MeshTransport
import app.hop.runtime.TransportCallbacks
import app.hop.runtime.TransportHealth
import app.hop.runtime.TransportMetrics
import app.hop.transport.common.RadioDemand
import app.hop.transport.common.RadioDuty
import app.hop.transport.common.RadioLimits
import app.hop.transport.common.RedialBackoff
import app.hop.transport.common.WindowedDiscovery
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionOptions
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

/**
 * Android transport over Google Play Services Nearby Connections.
 *
 *  - Advertise with a random **pseudonymous** endpoint name that
 *    **rotates** every 15 min; discovery matches a fixed service id only.
 *  - To avoid the “both sides request” collision, only the side with
 *    the **lexicographically lower** endpoint name dials; the other
 *    just accepts.
 *  - The link cap follows the battery profile, and discovery runs in
 *    duty-cycled windows.
 */
class NearbyTransport(
    private val context: Context,
    override val id: String = "nearby",
) : MeshTransport {
    override val kind = TransportKind.NEARBY_CONNECTIONS

    private val serviceId = "app.hop.mesh.v1"

    @Volatile private var running = false
    private var callbacks: TransportCallbacks? = null
    /**
     * Discovery windows, name rotation, profile changes and demand changes are all serialised on
     * this handler.
     */
    private val main = Handler(Looper.getMainLooper())

    // Created lazily so Play Services is only touched on first use.
    private val client: ConnectionsClient by lazy { Nearby.getConnectionsClient(context) }

    @Volatile private var advertiseError: String? = null
    @Volatile private var discoveryError: String? = null

    /** Rotating pseudonymous endpoint name. */
    @Volatile private var endpointName: String = newEndpointName()

    // Link ids are minted as "$id:$seq".
    private var seq = 0
    private val linkOf = ConcurrentHashMap<String, String>() // endpoint -> link

    // Payload-id -> (linkId, sendId) for send-completion reporting.
    private val pendingPayloads = ConcurrentHashMap<Long, Pair<String, Long>>()

    // Duty-cycled discovery window, scheduled on the main handler.
    private val discoveryWindow = WindowedDiscovery(
        { delayMs, task ->
            val r = Runnable { runCatching { task() } }
            // Returns a cancel function that removes only this posted runnable.
            main.postDelayed(r, delayMs)
            val cancel: () -> Unit = { main.removeCallbacks(r) }
            cancel
        },
        { discover() },
        {
            // Clears the error so a paused window does not keep showing an earlier failure.
            runCatching { client.stopDiscovery() }
            discoveryError = null
        },
        DISCOVERY_SESSION_MS,
    )
    private val requested = ConcurrentHashMap<String, Long>() // endpoint -> requested-at
    private val backoff = RedialBackoff<String>() // keyed by endpoint id

    /**
     * Written only from the main handler.
     */
    private var profile: BatteryProfile = BatteryProfile.BALANCED

    private val rotate = object : Runnable {
        override fun run() {
            // Stops the rotation chain after stop(), in addition to removeCallbacks.
            if (!running) return
            // The old name is withdrawn before the new name is advertised.
            runCatching { client.stopAdvertising() }
            // The tie-break in onEndpointFound compares against the current name. After a
            // rotation, which side dials a given peer can flip.
            endpointName = newEndpointName()
            advertise()
            main.postDelayed(this, TOKEN_ROTATION_MS)
        }
    }

    // ---- callbacks ------------------------------------------------------

    private val discovery = object : EndpointDiscoveryCallback() {
        override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
            if (!running || info.serviceId != serviceId) return
            if (linkOf.containsKey(endpointId)) return
            // Lexicographic rule: the lower name dials.
            if (endpointName >= info.endpointName) return
            // Rate-limit per-endpoint redial failures so a peer that is
            // "found" but unreachable doesn't get hammered.
            if (!backoff.canDial(endpointId, now())) return
            val last = requested[endpointId]
            // A request younger than the timeout blocks a repeat. An older one is treated as
            // abandoned.
            if (last != null && now() - last < REQUEST_TIMEOUT_MS) return
            // Counts live links plus dial requests younger than REQUEST_TIMEOUT_MS, so pending
            // dials take slots too. With 2 links and 3 requests, one of them 70 s old, held is 4.
            val held = linkOf.size + requested.count { now() - it.value < REQUEST_TIMEOUT_MS }
            if (!RadioLimits.mayAdd(held, cap())) return
            // Recorded before the request, so onConnectionInitiated treats this endpoint as ours.
            requested[endpointId] = now()
            client.requestConnection(endpointName, endpointId, lifecycle, connectionOptions())
                .addOnFailureListener {
                    // A failed request frees its slot and starts the endpoint's redial backoff.
                    requested.remove(endpointId)
                    backoff.failed(endpointId, now())
                }
        }

        override fun onEndpointLost(endpointId: String) {
            // A lost endpoint frees its pending request slot at once.
            requested.remove(endpointId)
        }
    }

    private val lifecycle = object : ConnectionLifecycleCallback() {
        override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {
            // Accept connections we asked for, or others while under the
            // battery profile's link cap.
            val ours = requested.containsKey(endpointId)
            // Inbound connections are checked against linkOf.size only. Our own dials were already
            // counted against the cap when they were requested.
            if (!running || (!ours && !RadioLimits.mayAdd(linkOf.size, cap()))) {
                runCatching { client.rejectConnection(endpointId) }
            } else {
                client.acceptConnection(endpointId, payloads)
            }
        }

        override fun onConnectionResult(endpointId: String, resolution: ConnectionResolution) {
            // The request entry is removed on every result. Only dials this side started feed the
            // backoff, so a failed inbound connection never penalises the peer.
            val dialed = requested.remove(endpointId) != null
            if (resolution.status.statusCode != ConnectionsStatusCodes.STATUS_OK) {
                if (dialed) backoff.failed(endpointId, now())
                return
            }
            // A connection can complete after stop(). It is disconnected and never given a link
            // id.
            if (!running) { // a connect can land after stop(): drop it
                runCatching { client.disconnectFromEndpoint(endpointId) }
                return
            }
            // Locks on the lifecycle object. seq is never reset, so link ids such as "nearby:3"
            // are not reused within this instance, even across stop and start.
            val linkId = synchronized(this) { "$id:${++seq}" }
            linkOf[endpointId] = linkId
            backoff.linkUp(endpointId, now())
            callbacks?.onLinkUp(linkId)
        }

        override fun onDisconnected(endpointId: String) {
            // Returns early for an endpoint with no link. close, reject, trimToCap and the
            // platform callback can all reach this for one endpoint, and link down is still
            // reported at most once.
            val linkId = linkOf.remove(endpointId) ?: return
            backoff.linkDown(endpointId, now())
            // Report in-flight payloads on this link as failed.
            pendingPayloads.entries.removeAll { (_, v) ->
                if (v.first == linkId) {
                    callbacks?.onSendComplete(linkId, v.second, false)
                    true
                } else false
            }
            callbacks?.onLinkDown(linkId)
        }
    }

    /**
     * Every incoming payload passes [PayloadGate] before it reaches the
     * engine. A rejected payload is cancelled and its endpoint dropped.
     */
    private val payloads = object : PayloadCallback() {
        override fun onPayloadReceived(endpointId: String, payload: Payload) {
            val linkId = linkOf[endpointId]
            val bytes = if (payload.type == Payload.Type.BYTES) payload.asBytes() else null
            if (linkId != null && PayloadGate.accept(bytes?.size)) {
                callbacks?.onReceive(linkId, bytes!!)
                return
            }
            // Reached both when the payload fails the gate and when the endpoint has no link.
            reject(endpointId, payload)
        }

        override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {
            if (PayloadGate.cancelTransfer(
                    pendingPayloads.containsKey(update.payloadId),
                    update.totalBytes,
                )
            ) {
                runCatching { client.cancelPayload(update.payloadId) }
            }
            // In-progress updates return here and leave the pending entry in place. The cancel
            // check above still runs on every update.
            val success = when (update.status) {
                PayloadTransferUpdate.Status.SUCCESS -> true
                PayloadTransferUpdate.Status.FAILURE,
                PayloadTransferUpdate.Status.CANCELED,
                -> false
                else -> return
            }
            // Removing the entry claims the completion. onDisconnected and the send failure
            // listener also remove before reporting, so each sendId completes once.
            val pending = pendingPayloads.remove(update.payloadId)
            if (pending != null) {
                callbacks?.onSendComplete(pending.first, pending.second, success)
            }
        }
    }

    private fun reject(endpointId: String, payload: Payload) {
        runCatching { client.cancelPayload(payload.id) }
        // Stream/File payloads own a descriptor or temp file: release it
        // unread, delete the artifact (if URI-backed), and drop the peer.
        payload.asFile()?.let { f ->
            runCatching { f.asUri()?.let { context.contentResolver.delete(it, null, null) } }
            runCatching { f.close() }
        }
        payload.asStream()?.let { s -> runCatching { s.close() } }
        runCatching { client.disconnectFromEndpoint(endpointId) }
        // Called directly so the link is reported down at once, without waiting for the platform's
        // disconnect callback.
        lifecycle.onDisconnected(endpointId)
    }

    // ---- MeshTransport --------------------------------------------------

    override val metrics = TransportMetrics(20000, 15, 5, 7)

    /**
     * Requires both Play Services and every permission for this SDK level.
     */
    override fun isAvailable(): Boolean =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) ==
            ConnectionResult.SUCCESS &&
            permissions().all {
                context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
            }

    private fun permissions(): List<String> = when {
        // From API 33, NEARBY_WIFI_DEVICES replaces fine location.
        Build.VERSION.SDK_INT >= 33 -> listOf(
            android.Manifest.permission.BLUETOOTH_SCAN,
            android.Manifest.permission.BLUETOOTH_ADVERTISE,
            android.Manifest.permission.BLUETOOTH_CONNECT,
            android.Manifest.permission.NEARBY_WIFI_DEVICES,
        )
        Build.VERSION.SDK_INT >= 31 -> listOf(
            android.Manifest.permission.BLUETOOTH_SCAN,
            android.Manifest.permission.BLUETOOTH_ADVERTISE,
            android.Manifest.permission.BLUETOOTH_CONNECT,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
        )
        else -> listOf(android.Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * Advertises right away and starts the discovery window on the main
     * thread; the endpoint name rotates on the [rotate] schedule.
     */
    override fun start(callbacks: TransportCallbacks) {
        // A second start is ignored and keeps the first callbacks.
        if (running) return
        running = true
        this.callbacks = callbacks
        advertiseError = null
        discoveryError = null
        advertise()
        // Runs on the main handler like every other discovery change. It rechecks running in case
        // stop ran before the post executed.
        main.post { if (running) discoveryWindow.apply(dutyPlan()) }
        RadioDemand.addListener(onDemand)
        main.postDelayed(rotate, TOKEN_ROTATION_MS)
    }

    override fun stop() {
        if (!running) return
        running = false
        main.removeCallbacks(rotate)
        RadioDemand.removeListener(onDemand)
        runCatching { client.stopAdvertising() }
        // Posted so the stop is queued behind any pending discovery apply on the main thread.
        main.post { discoveryWindow.stopAll() }
        runCatching { client.stopAllEndpoints() }
        requested.clear()
        // Snapshots the ids before reporting. After the clear, any late onDisconnected returns
        // early.
        linkOf.values.toList().forEach { callbacks?.onLinkDown(it) }
        linkOf.clear()
        pendingPayloads.values.forEach { callbacks?.onSendComplete(it.first, it.second, false) }
        pendingPayloads.clear()
    }

    override fun send(linkId: String, sendId: Long, bytes: ByteArray) {
        // Linear reverse lookup from link id to endpoint. An unknown link fails the send
        // immediately.
        val endpointId = linkOf.entries.firstOrNull { it.value == linkId }?.key
        if (endpointId == null) {
            callbacks?.onSendComplete(linkId, sendId, false)
            return
        }
        val payload = Payload.fromBytes(bytes)
        // Registered before sendPayload, so a transfer update that arrives early still finds its
        // link and sendId.
        pendingPayloads[payload.id] = linkId to sendId
        client.sendPayload(endpointId, payload).addOnFailureListener {
            // Only report failure if we still own the completion;
            // onDisconnected may have got there first.
            if (pendingPayloads.remove(payload.id) != null) {
                callbacks?.onSendComplete(linkId, sendId, false)
            }
        }
    }

    override fun close(linkId: String) {
        // The posted onDisconnected removes the link even if the peer's disconnect never arrives.
        // It does nothing if that callback already ran.
        linkOf.entries.firstOrNull { it.value == linkId }?.key?.let {
            runCatching { client.disconnectFromEndpoint(it) }
            // Drop our entry even if the peer's onDisconnected never arrives.
            main.post { lifecycle.onDisconnected(it) }
        }
    }

    override fun health(): TransportHealth {
        // A stopped transport reports healthy.
        if (!running) return TransportHealth(true, "stopped")
        val adv = advertiseError
        val disc = discoveryError
        val errors = listOfNotNull(
            adv?.let { "advertise failed ($it)" },
            disc?.let { "discovery failed ($it)" },
        )
        val status = listOfNotNull(
            if (adv == null) "adv ok" else null,
            if (disc == null) {
                if (discoveryWindow.discovering) "discovering" else "discovery paused"
            } else null,
            "${linkOf.size}/${cap()} links",
            "${requested.size} requested",
        )
        // Healthy only when neither advertising nor discovery has a recorded error. Paused
        // discovery is not an error.
        return TransportHealth(errors.isEmpty(), (errors + status).joinToString(" · "))
    }

    /** Diagnostics lines: link state, errors and the options in force. */
    fun diagnostics(): List<String> = listOf(
        buildString {
            append("nearby: ").append(if (running) "on" else "off")
            append(" · links ").append(linkOf.size).append("/").append(cap())
            append(" · requests ").append(requested.size)
            advertiseError?.let { append(" · adv err $it") }
            discoveryError?.let { append(" · disc err $it") }
        },
        "nearby options: adv+disc lowPower (BLE only, no Classic / no rename) · " +
            "connect lowPower, NON_DISRUPTIVE",
    )

    // Radio demand changes re-apply the duty plan and the link cap.
    private val onDemand: () -> Unit = {
        main.post {
            if (running) {
                discoveryWindow.apply(dutyPlan())
                trimToCap()
            }
        }
    }

    private fun dutyPlan(): RadioDuty.Plan =
        RadioDuty.plan(profile, RadioDemand.screenOn, RadioDemand.urgent, RadioDemand.coexist)

    /** Endpoint cap for the current battery profile and radio coexistence. */
    private fun cap(): Int = RadioLimits.maxLinks(profile, RadioDemand.coexist)

    /**
     * Monotonic and counts sleep, so timeouts and backoff ignore wall-clock changes.
     */
    private fun now(): Long = SystemClock.elapsedRealtime()

    override fun setProfile(profile: BatteryProfile) {
        // Applied on the main thread, like the other discovery changes.
        main.post {
            this.profile = profile
            if (running) {
                discoveryWindow.apply(dutyPlan())
                trimToCap()
            }
        }
    }

    /** Drops links above the cap, the *youngest* (highest sequence) first. */
    private fun trimToCap() {
        // With a cap of 3 and 5 links, the 2 links with the highest sequence are disconnected.
        val excess = linkOf.size - cap()
        if (excess > 0) {
            // Sorting copies the entries to a list, so onDisconnected can remove from linkOf
            // during the loop. An id with no numeric suffix sorts as 0 and is dropped last.
            linkOf.entries
                .sortedByDescending { it.value.substringAfterLast(':').toIntOrNull() ?: 0 }
                .take(excess)
                .forEach { (endpointId, _) ->
                    runCatching { client.disconnectFromEndpoint(endpointId) }
                    lifecycle.onDisconnected(endpointId)
                }
        }
    }

    private fun advertise() {
        runCatching {
            client.startAdvertising(endpointName, serviceId, lifecycle, advertisingOptions())
                .addOnSuccessListener { advertiseError = null }
                .addOnFailureListener { e ->
                    // Already-running (8001) is not an error worth surfacing.
                    val code = (e as? ApiException)?.statusCode
                    // When the exception is not an ApiException, the code is null and the class
                    // name is shown instead.
                    advertiseError = if (code == 8001) null else (code?.toString() ?: e.javaClass.simpleName)
                }
        }.onFailure { advertiseError = it.javaClass.simpleName }
    }

    private fun discover() {
        runCatching {
            client.startDiscovery(serviceId, discovery, discoveryOptions())
                .addOnSuccessListener { discoveryError = null }
                .addOnFailureListener { e ->
                    // Already-running (8002) is not an error worth surfacing.
                    val code = (e as? ApiException)?.statusCode
                    discoveryError =
                        if (code == 8002) null else (code?.toString() ?: e.javaClass.simpleName)
                }
        }.onFailure { discoveryError = it.javaClass.simpleName }
    }

    companion object {
        /** Pending outbound connect attempts older than this are forgotten
         *  (free their slot, allow a fresh request). */
        const val REQUEST_TIMEOUT_MS = 60_000L

        /** How often the advertised endpoint name rotates. */
        const val TOKEN_ROTATION_MS = 15 * 60 * 1000L

        /** Cap on one continuous discovery session. */
        private const val DISCOVERY_SESSION_MS = 10 * 60 * 1000L

        fun advertisingOptions(): AdvertisingOptions =
            AdvertisingOptions.Builder()
                .setStrategy(Strategy.P2P_CLUSTER)
                // BLE only.
                .setLowPower(true)
                // NON_DISRUPTIVE
                .setConnectionType(2)
                .setDisruptiveUpgrade(false)
                .build()

        fun discoveryOptions(): DiscoveryOptions =
            DiscoveryOptions.Builder()
                .setStrategy(Strategy.P2P_CLUSTER)
                // BLE only.
                .setLowPower(true)
                .build()

        fun connectionOptions(): ConnectionOptions =
            ConnectionOptions.Builder()
                .setLowPower(true)
                // NON_DISRUPTIVE
                .setConnectionType(2)
                .setDisruptiveUpgrade(false)
                .build()

        /**
         * Six random bytes give 12 lowercase hex characters. Names are all the same length, so
         * string order matches unsigned byte order.
         */
        private fun newEndpointName(): String {
            val bytes = ByteArray(6)
            SecureRandom().nextBytes(bytes)
            return bytes.joinToString("") { "%02x".format(it) }
        }
    }
}
