/*
 * Counts engine traffic and drops as plain mutable longs, with drops also tallied per reason in an
 * array indexed by enum ordinal.
 */
package app.hop.mesh

/** Live engine counters. */
class MeshStats {
    var packetsSent = 0L
    var packetsReceived = 0L
    var packetsRelayed = 0L
    var packetsStored = 0L
    var bytesSent = 0L
    var bytesReceived = 0L
    var messagesDelivered = 0L
    var acksReceived = 0L
    var sendFailures = 0L
    var evicted = 0L
    var routeRechecks = 0L
    var listenerFailures = 0L
    var verificationsAccepted = 0L
    var verificationsRejected = 0L
    var droppedDuplicates = 0L
        /**
         * Only drop changes this, counting DUPLICATE drops next to the per-reason array.
         */
        private set

    private val drops = LongArray(DropReason.entries.size)

    fun drop(reason: DropReason) {
        drops[reason.ordinal]++
        if (reason == DropReason.DUPLICATE) droppedDuplicates++
    }

    /** Reasons seen so far with their counts. */
    fun dropCounts(): Map<DropReason, Long> =
        DropReason.entries.filter { drops[it.ordinal] > 0 }.associateWith { drops[it.ordinal] }
}
