/*
 * Holds a nonce and a ping send time as CBOR integers under keys 1 and 2, the map layout
 * PingPayload uses.
 */
package app.hop.core.protocol

import app.hop.core.model.PacketType

data class PongPayload(val nonce: Long, val pingSentAt: Long) : Payload {
    override val type get() = PacketType.PONG
    override fun toCbor(): Cbor.Map = Cbor.map(1 to Cbor.Int(nonce), 2 to Cbor.Int(pingSentAt))

    companion object {
        fun fromCbor(m: Cbor.Map) = PongPayload(m.long(1, "nonce"), m.long(2, "pingSentAt"))
    }
}
