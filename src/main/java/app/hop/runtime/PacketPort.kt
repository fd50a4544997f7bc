/*
 * Writes packets to connections named by id and closes them, reporting to the PacketEvents handed
 * to start.
 */
package app.hop.runtime

import app.hop.mesh.BatteryProfile

/**
 * A packet port reporting to [PacketEvents].
 */
interface PacketPort {
    fun write(
        connId: String,
        packet: ByteArray,
        token: Long,
    )

    fun close(connId: String)

    fun setProfile(profile: BatteryProfile) {}

    fun start(events: PacketEvents)

    fun stop()

    /**
     * True unless an implementation overrides it.
     */
    val isAvailable: Boolean get() = true
}
