package app.hop.runtime

import app.hop.core.model.TransportKind
import app.hop.mesh.BatteryProfile

/**
 * A mesh transport carrying packets over links identified by id.
 */
interface MeshTransport {
    val id: String
    val kind: TransportKind
    fun isAvailable(): Boolean

    /** Counters for this transport. */
    val metrics: TransportMetrics

    /** Health detail; defaults to an empty [TransportHealth]. */
    fun health(): TransportHealth = TransportHealth()

    fun start(callbacks: TransportCallbacks)

    fun stop()

    /**
     * This is addressed per link, while start and stop cover the whole transport.
     */
    fun send(
        linkId: String,
        sendId: Long,
        bytes: ByteArray,
    )

    /**
     * Ends only the given link, whereas stop ends every link.
     */
    fun close(linkId: String)

    /** Battery profile hint; ignored by default. */
    fun setProfile(profile: BatteryProfile) {}
}
