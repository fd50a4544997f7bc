package app.hop.core.model

/** What a node is willing and able to do on the mesh; each capability owns one bit. */
enum class Capability(val bit: Int) {
    RELAY(0x00),
    STORE_AND_FORWARD(0x01),
    FILE_RELAY(0x02),
    BROADCAST(0x03),
    SOS(0x04),
    READ_RECEIPTS(0x05),
    INTERNET_BRIDGE(0x06),
    INTERNET_RELAY(0x07),
    PUSH_NOTIFY(0x08),
    PUSH_NOTIFY_FCM(0x09),
    VOICE_ROOMS(0x0A),
    ;

    companion object {
        /**
         * bit is a shift count, not a mask: VOICE_ROOMS (0x0A) sets 1 shl 10 = 0x400.
         */
        fun toBits(caps: Set<Capability>): Long = caps.fold(0L) { acc, c -> acc or (1L shl c.bit) }

        fun fromBits(bits: Long): Set<Capability> =
            entries.filterTo(mutableSetOf()) { ((1L shl it.bit) and bits) != 0L }
    }
}
