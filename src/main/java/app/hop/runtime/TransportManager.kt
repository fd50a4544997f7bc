package app.hop.runtime

import app.hop.core.model.SystemClock
import app.hop.mesh.BatteryProfile
import app.hop.mesh.LinkSink
import app.hop.mesh.MeshEngine

/**
 * Registry + arbiter for all [MeshTransport]s. Owns the single [LinkSink] the engine sends
 * through: it looks up the transport that owns a `linkId` and forwards the call. Receive/state
 * callbacks from each transport are marshalled to the engine worker via [post].
 */
class TransportManager(
    val transports: List<MeshTransport>,
    private val post: (() -> Unit) -> Unit,
    inboundLimits: InboundLimits = InboundLimits(),
    private val nowMs: () -> Long = { SystemClock.nowMillis() },
) {
    // Duplicate ids would collapse here, which is why init rejects them.
    private val byId: Map<String, MeshTransport> = transports.associateBy { it.id }

    /** Per-transport Activity snapshot, keyed by id. */
    private val activities: Map<String, Activity> = transports.associate { it.id to Activity() }
    private val inbound = InboundGate(inboundLimits)

    // Stays null until attach; posted callbacks that run before then are dropped by the `engine?.`
    // calls.
    private var engine: MeshEngine? = null
    private var profile: BatteryProfile = BatteryProfile.BALANCED

    /** Activity of the transport with [id], or null if no such transport is registered. */
    fun activity(id: String): Activity? = activities[id]

    val pendingInboundFrames: Int
        get() = inbound.pendingFrames

    val pendingInboundBytes: Long
        get() = inbound.pendingBytes

    val refusedInboundFrames: Long
        get() = inbound.refused

    init {
        // associateBy keeps only the last transport per id, so a size mismatch means a duplicate
        // id.
        require(byId.size == transports.size) { "transport ids must be unique" }
        // transportOf routes by the text before the first ':', so an id containing ':' could never
        // be matched.
        transports.forEach { require(':' !in it.id) { "transport id must not contain ':'" } }
    }

    /** Owning transport of a link (looked up by the id prefix before ':'), or null if unknown. */
    private fun transportOf(linkId: String): MeshTransport? = byId[linkId.substringBefore(':')]

    /** Per-transport activity timestamps (0 = never). */
    class Activity {
        @Volatile var lastUpAt: Long = 0L
            internal set
        @Volatile var lastDownAt: Long = 0L
            internal set
        @Volatile var lastRxAt: Long = 0L
            internal set
        @Volatile var startedAt: Long = 0L   // when this transport was started
            internal set
    }

    /**
     * Callbacks for one transport: stamp its activity, pass link state through the inbound gate,
     * record a link Up with the transport's current score, and post each admitted frame to the
     * engine worker.
     */
    private fun callbacksFor(t: MeshTransport): TransportCallbacks = object : TransportCallbacks {
        // Always present: activities is built from the same transport list.
        private val activity = activities.getValue(t.id)
        override fun onLinkUp(linkId: String) = onLinkUp(linkId, addressGroup = null)

        override fun onLinkUp(linkId: String, addressGroup: String?) {
            activity.lastUpAt = nowMs()
            inbound.linkUp(linkId)
            // The score is computed when the posted block runs, so it uses the profile current at
            // that moment.
            post { engine?.onLinkUp(linkId, t.kind, t.metrics.score(profile), addressGroup) }
        }

        override fun onLinkDown(linkId: String) {
            activity.lastDownAt = nowMs(); inbound.linkDown(linkId); post { engine?.onLinkDown(linkId) }
        }
        override fun onReceive(linkId: String, bytes: ByteArray) {
            activity.lastRxAt = nowMs()
            // Ticket admits the frame, Refuse closes the link, and Ignore drops only this frame.
            when (val admission = inbound.enter(linkId, bytes.size)) {
                is InboundGate.Ticket -> post {
                    try {
                        engine?.onReceive(linkId, bytes)
                    } finally {
                        // Releasing in finally frees the frame's share of the gate even if no
                        // engine is attached or onReceive throws.
                        inbound.leave(admission)
                    }
                }

                // Close failures are swallowed so a bad transport cannot break its own receive
                // callback.
                InboundGate.Refuse -> try {
                    t.close(linkId)
                } catch (_: Throwable) {}

                InboundGate.Ignore -> Unit
            }
        }
        override fun onSendComplete(linkId: String, sendId: Long, success: Boolean) =
            post { engine?.onSendComplete(linkId, sendId, success) }

        override fun awaitCapacity(linkId: String): Boolean =
            inbound.await(linkId)
    }

    /** The link sink handed to the engine; routes by owning transport. */
    val sink: LinkSink = object : LinkSink {
        override fun send(linkId: String, sendId: Long, bytes: ByteArray) {
            // An unknown link prefix and a throwing transport both end in one posted failed
            // completion.
            val target = transportOf(linkId)
            if (target != null) {
                try {
                    target.send(linkId, sendId, bytes)
                    // On success the transport reports completion itself, so no completion is
                    // posted here.
                    return
                } catch (_: Throwable) {
                    // Transport defects must not escape into the engine; the failure is reported
                    // through the posted send completion below.
                }
            }
            post { engine?.onSendComplete(linkId, sendId, false) }
        }

        override fun close(linkId: String) {
            // Failures while closing are swallowed.
            try {
                transportOf(linkId)?.close(linkId)
            } catch (_: Throwable) {}
        }
    }

    internal fun attach(e: MeshEngine) {
        engine = e
    }

    /** Transports usable on this device right now. */
    fun available(): List<MeshTransport> = transports.filter { it.isAvailable() }

    /** Bring up every available transport, stamping each activity's started-at. */
    internal fun startAll(profile: BatteryProfile) {
        // Stored before any start so the first link-up scores use the new profile.
        this.profile = profile
        transports.forEach { transport ->
            try {
                if (transport.isAvailable()) {
                    transport.setProfile(profile)
                    transport.start(callbacksFor(transport))
                    // Stamped only when start returned normally; a transport that threw keeps
                    // startedAt at 0.
                    activities.getValue(transport.id).startedAt = nowMs()
                }
            } catch (_: Throwable) {
                // A failing transport must not prevent the others from starting.
            }
        }
    }

    internal fun stopAll() {
        transports.forEach {
            try {
                it.stop()
            } catch (_: Throwable) {
            }
        }
    }

    /** Propagate a profile change to every transport. */
    internal fun setProfile(p: BatteryProfile) {
        // Stored even if some transports throw, so later link-up scores always use p.
        profile = p
        transports.forEach {
            try {
                it.setProfile(p)
            } catch (_: Throwable) {
            }
        }
    }
}
