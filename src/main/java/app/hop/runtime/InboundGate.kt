package app.hop.runtime

import kotlin.time.TimeSource

/**
 * Admission for inbound frames: per-link and total frame/byte caps.
 * Past a soft mark [await] parks the link's reader; past a hard mark
 * [enter] refuses the frame. Links are keyed by the transport's
 * connection id; bringing a link up again closes its previous entry.
 */
class InboundGate(private val limits: InboundLimits) {
    class Link {
        var frames = 0
        var bytes = 0L
        var closed = false
    }

    class Ticket(internal val link: Link, internal val size: Int) : Admission

    sealed interface Admission
    data object Ignore : Admission
    data object Refuse : Admission

    private var frames = 0
    private var bytes = 0L
    private val book = Monitor()
    private val links = HashMap<String, Link>()

    fun linkUp(linkId: String) {
        book.locked {
            // Re-adding an id closes the old Link so its parked readers return false. Tickets
            // still hold the old Link, so their leave() adjusts it, not the new entry.
            links.put(linkId, Link())?.let {
                it.closed = true
                if (waiting > 0) book.signalAll()
            }
        }
    }

    fun linkDown(linkId: String) {
        book.locked {
            links.remove(linkId)?.let {
                it.closed = true
                if (waiting > 0) book.signalAll()
            }
        }
    }

    /**
     * Caps here are the hard marks: a frame the book cannot hold is
     * refused (and counted), never parked — parking is [await]'s job.
     * Unknown links are ignored.
     */
    fun enter(
        linkId: String,
        size: Int,
    ): Admission =
        book.locked {
            val link = links[linkId] ?: return@locked Ignore
            // Frame counts refuse at the cap itself, while byte sums refuse only when this frame
            // would exceed the cap.
            if (link.frames >= limits.hardLinkFrames ||
                link.bytes + size > limits.hardLinkBytes ||
                frames >= limits.hardTotalFrames ||
                bytes + size > limits.hardTotalBytes
            ) {
                refusedFrames++
                return@locked Refuse
            }
            link.frames++
            link.bytes += size
            frames++
            bytes += size
            Ticket(link, size)
        }

    // Wakes parked readers only when releasing this ticket drops a
    // per-link or total count below 3/4 of its soft mark.
    fun leave(t: Ticket) {
        book.locked {
            val link = t.link
            // This is computed before the decrements because crossed() needs the before and after
            // values.
            val wake = waiting > 0 && (
                crossed(link.frames, link.frames - 1, limits.linkFrames.toLong()) ||
                    crossed(link.bytes, link.bytes - t.size, limits.linkBytes) ||
                    crossed(frames.toLong(), (frames - 1).toLong(), limits.totalFrames.toLong()) ||
                    crossed(bytes, bytes - t.size, limits.totalBytes)
                )
            link.frames--
            link.bytes -= t.size
            frames--
            bytes -= t.size
            if (wake) book.signalAll()
        }
    }

    /**
     * Parks the caller while its link is over a soft mark; gives up
     * with false past [InboundLimits.maxWaitMs] or on interrupt.
     * Unknown links never block; a closed link returns false.
     */
    fun await(linkId: String): Boolean =
        book.locked {
            val link = links[linkId] ?: return@locked true
            val clock = TimeSource.Monotonic.markNow()
            while (!link.closed && over(link)) {
                val remaining = limits.maxWaitMs - clock.elapsedNow().inWholeMilliseconds
                if (remaining <= 0) return@locked false
                waiting++
                try {
                    // Monitor.await returns true on timeout as well, so the deadline is rechecked
                    // at the top of the loop. False here means interrupted.
                    if (!book.await(remaining)) return@locked false
                } finally {
                    waiting--
                }
            }
            !link.closed
        }

    val pendingFrames: Int get() = book.locked { frames }

    val pendingBytes: Long get() = book.locked { bytes }

    val refused: Long get() = book.locked { refusedFrames }

    fun pendingFrames(linkId: String): Int = book.locked { links[linkId]?.frames ?: 0 }

    private var refusedFrames = 0L

    // Readers currently parked in [await].
    private var waiting = 0

    /**
     * Total marks park only links that hold frames, so an idle link is never blocked by others'
     * backlog.
     */
    private fun over(l: Link) = l.frames >= limits.linkFrames || l.bytes >= limits.linkBytes ||
        (l.frames > 0 && (frames >= limits.totalFrames || bytes >= limits.totalBytes))

    private fun crossed(
        before: Number,
        after: Number,
        limit: Number,
    ): Boolean {
        // With limit 256 the mark is 192, so a wake happens only on the step from 192 to 191.
        val high = limit.toLong() * 3 / 4
        return before.toLong() >= high && after.toLong() < high
    }
}
