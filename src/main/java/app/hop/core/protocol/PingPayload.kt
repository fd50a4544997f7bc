/*
 * Holds a nonce and a send time as CBOR integers under keys 1 and 2, read back from those same
 * keys.
 */
package app.hop.core.protocol

import app.hop.core.model.PacketType

/** `PING` payload. */
data class PingPayload(val nonce: Long, val sentAt: Long) : Payload {
    override val type get() = PacketType.PING
    override fun toCbor(): Cbor.Map = Cbor.map(1 to Cbor.Int(nonce), 2 to Cbor.Int(sentAt))

    companion object {
        fun fromCbor(m: Cbor.Map) = PingPayload(m.long(1, "nonce"), m.long(2, "sentAt"))
    }
}
