package app.hop.transport.nearby

import app.hop.core.protocol.Protocol

/**
 * The size rule for the Nearby.Payload engine, pulled out of the service so it is
 * testable on a plain JVM.
 */
internal object PayloadGate {
    /**
     * An incoming payload is accepted only when its size is known and no larger than
     * 32768 bytes. A null size is rejected.
     */
    fun accept(bytes: Int?): Boolean = bytes != null && bytes <= Protocol.MAX_PACKET_SIZE

    /**
     * Whether to cancel a payload while it is still transferring, before it completes:
     * only incoming payloads larger than 32768 bytes.
     */
    fun cancelTransfer(outgoing: Boolean, totalBytes: Long): Boolean =
        !outgoing && totalBytes > Protocol.MAX_PACKET_SIZE
}
