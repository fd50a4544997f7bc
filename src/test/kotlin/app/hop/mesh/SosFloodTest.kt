/*
 * Checks how an SOS spreads over a three-node line, ann to bob to cid, which is linked and settled
 * in init. One test floods a real SOS and rebuilds an alarm board per node from its events to
 * check sender, id, text and hop count. The other hand-feeds bob signed SOS packets with chosen
 * hop limits to check duplicate dropping and the hop-limit cut-off.
 */
package app.hop.mesh

import app.hop.core.crypto.signPacket
import app.hop.core.model.GeoPoint
import app.hop.core.model.NodeId
import app.hop.core.model.PacketId
import app.hop.core.model.PacketType
import app.hop.core.model.SystemRandom
import app.hop.core.protocol.Packet
import app.hop.core.protocol.SosPayload
import org.junit.Assert.assertEquals
import org.junit.Test

class SosFloodTest {
    private val net = TestMesh()
    private val ann = net.node("Ann")
    private val bob = net.node("Bob")
    private val cid = net.node("Cid")

    init {
        ann.link(bob); bob.link(cid)
        net.run()
    }

    @Test
    fun sosFloodsAcrossThreeNodesOntoEachBoard() {
        val id = ann.engine.sendSos("help", GeoPoint(500_600_000, 199_400_000), 40)
        net.run()
        for ((node, hops) in listOf(bob to 1, cid to 2)) {
            // A fresh board per node, fed only that node's SOS events, so each board holds the
            // single alarm.
            val board = SosBoard({ net.now })
            node.seen<MeshEvent.SosReceived>().forEach { board.apply(it) }
            val alarm = board.getAlarms().single()
            assertEquals(ann.engine.nodeId, alarm.sender)
            assertEquals(id.hex(), alarm.packetId)
            assertEquals("help", alarm.text)
            // Bob sees the SOS after one hop, cid after two.
            assertEquals(hops, alarm.hops)
        }
    }

    @Test
    fun duplicateIsDroppedAndHopLimitHonoured() {
        // A later SOS of the same author supersedes an earlier one, so each is 1 ms newer.
        fun sos(hopLimit: Int): ByteArray = net.crypto.signPacket(
            ann.identity,
            Packet.unsigned(
                PacketType.SOS, PacketId.generate(net.now + hopLimit, SystemRandom), ann.identity.keyBundle.signingKey,
                NodeId.BROADCAST, SosPayload("Ann", "hops $hopLimit", null, null).encode(), hopLimit = hopLimit,
            ),
        ).encode()
        // The link id bob uses toward ann, so the hand-fed packets arrive as if over that link.
        val fromAnn = bob.linkId(ann)
        val once = sos(1)
        bob.engine.onReceive(fromAnn, once)
        // The same bytes a second time make up the one duplicate counted below.
        bob.engine.onReceive(fromAnn, once)
        bob.engine.onReceive(fromAnn, sos(2))
        net.run()
        assertEquals(listOf("hops 1", "hops 2"), bob.seen<MeshEvent.SosReceived>().map { it.payload.text })
        assertEquals(1L, bob.engine.stats.droppedDuplicates)
        // A limit of 1 is used up on the first hop: Bob shows it but passes on only the one allowed 2.
        assertEquals(listOf("hops 2"), cid.seen<MeshEvent.SosReceived>().map { it.payload.text })
        // The single NO_HOPS_LEFT drop is the sos(1) that bob could not forward.
        assertEquals(1L, bob.engine.stats.dropCounts()[DropReason.NO_HOPS_LEFT])
    }
}
