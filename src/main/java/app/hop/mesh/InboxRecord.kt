package app.hop.mesh

import app.hop.core.protocol.Packet

/** A received packet and the time it arrived. */
data class InboxRecord(val packet: Packet, val receivedAt: Long)
