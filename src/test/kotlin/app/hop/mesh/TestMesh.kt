/*
 * Simulates a mesh of MeshEngine nodes entirely in memory. Each Node acts as its engine's
 * LinkSink. Sends and closes become closures on one shared FIFO queue instead of running at once,
 * so no engine call runs inside another engine's call. run drains the queue, advances the shared
 * clock by a second and ticks every engine, repeating for the given rounds. Link ids are built
 * from the far node's index in nodes, so linking relies on that list's current order.
 */
package app.hop.mesh

import app.hop.core.crypto.BouncyCastleCrypto
import app.hop.core.crypto.IdentityKeys
import app.hop.core.model.SystemRandom
import app.hop.core.model.TransportKind

/** Engines joined by in-memory links; frames are delivered in order by [run], on a manual clock. */
class TestMesh {
    val crypto = BouncyCastleCrypto()
    /**
     * Shared clock in ms, read by every engine and advanced 1 000 ms per round by run.
     */
    var now = 1_800_000_000_000L
    private val queue = ArrayDeque<() -> Unit>()
    val nodes = mutableListOf<Node>()

    inner class Node(
        name: String,
        val identity: IdentityKeys = crypto.generateIdentity(),
        val store: MeshStore = InMemoryMeshStore(),
    ) : LinkSink {
        // Maps a local link id to the far node and the id that node uses for the same link.
        private val far = HashMap<String, Pair<Node, String>>()
        val events = mutableListOf<MeshEvent>()
        val engine = MeshEngine(identity, name, crypto, this, store, { now }, SystemRandom)
            .also { it.addListener(events::add) }

        override fun send(linkId: String, sendId: Long, bytes: ByteArray) {
            // getValue throws for a link id that was never made or has been closed.
            val (other, otherLink) = far.getValue(linkId)
            // Delivery to the far engine is queued before the sender's completion, so the far side
            // gets the bytes first. Completion always reports success.
            queue += { other.engine.onReceive(otherLink, bytes) }
            queue += { engine.onSendComplete(linkId, sendId, true) }
        }

        override fun close(linkId: String) {
            // The first close from either end removes both map entries, so a later close of the
            // same link returns early.
            val (other, otherLink) = far.remove(linkId) ?: return
            other.far.remove(otherLink)
            queue += { engine.onLinkDown(linkId); other.engine.onLinkDown(otherLink) }
        }

        fun link(other: Node) {
            // Each end's id names the far node's index: linking nodes 0 and 1 gives node 0 the id
            // sim:1 and node 1 the id sim:0.
            val here = "sim:${nodes.indexOf(other)}"
            val there = "sim:${nodes.indexOf(this)}"
            far[here] = other to there
            other.far[there] = this to here
            // Both engines learn of the link at once, not through the queue.
            engine.onLinkUp(here, TransportKind.SIMULATED, 100)
            other.engine.onLinkUp(there, TransportKind.SIMULATED, 100)
        }

        fun linkId(other: Node) = "sim:${nodes.indexOf(other)}"

        // Filters the recorded events by type, keeping arrival order.
        inline fun <reified T : MeshEvent> seen(): List<T> = events.filterIsInstance<T>()
    }

    fun node(name: String, identity: IdentityKeys = crypto.generateIdentity(), store: MeshStore = InMemoryMeshStore()) =
        Node(name, identity, store).also { nodes += it }

    /** Delivers everything queued, then lets [rounds] seconds pass with ticks. */
    fun run(rounds: Int = 20) {
        repeat(rounds) {
            // Also runs closures queued by the ones it runs, until empty, before the clock moves.
            while (queue.isNotEmpty()) queue.removeFirst()()
            now += 1_000
            nodes.forEach { it.engine.tick() }
        }
        // A final drain delivers whatever the last round of ticks queued.
        while (queue.isNotEmpty()) queue.removeFirst()()
    }
}
