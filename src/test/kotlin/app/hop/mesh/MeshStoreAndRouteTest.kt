/*
 * Tests the mesh engine over the in-memory TestMesh. One test routes a message through a middle
 * node and acknowledges it back to the sender. The other keeps an outgoing message and invite
 * across a restart through a snapshot store. Each test builds nodes, links them, and calls run to
 * deliver queued frames while the clock advances.
 */
package app.hop.mesh

import app.hop.core.crypto.ContactCode
import app.hop.core.model.ChatContentKind
import app.hop.core.model.MessageStatus
import app.hop.core.protocol.ChatContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MeshStoreAndRouteTest {
    private val net = TestMesh()

    @Test
    fun messageIsRoutedOverARelayAndAckedBack() {
        val ann = net.node("Ann"); val bob = net.node("Bob"); val cid = net.node("Cid")
        ann.link(bob); bob.link(cid)
        cid.engine.setFriends(setOf(ann.engine.nodeId))
        // The first run lets the links settle before anything is sent.
        net.run()
        val id = ann.engine.sendMessage(cid.identity.keyBundle, ChatContent(ChatContentKind.TEXT, text = "via Bob"))
        net.run()
        val got = cid.seen<MeshEvent.MessageReceived>().single()
        assertEquals("via Bob", got.content.text)
        // Two hops: ann to bob, then bob to cid.
        assertEquals(2, got.hopCount)
        // The relay passes the message on without raising a received event of its own.
        assertTrue(bob.seen<MeshEvent.MessageReceived>().isEmpty())
        assertEquals(MessageStatus.DELIVERED, ann.engine.messageStatus(id))
    }

    @Test
    fun ownMessageAndInviteSurviveARestartThroughTheSnapshot() {
        var saved: ByteArray? = null
        // Each call builds a store from the last saved bytes, and the callback keeps whatever the
        // store writes, so a new store picks up the old one's state.
        fun snapshot() = SnapshotMeshStore(saved) { saved = it }
        val bob = net.node("Bob")
        val first = net.node("Ann", store = snapshot())
        bob.engine.setFriends(setOf(first.engine.nodeId))
        // Nobody in range: the message waits in the store, the invite in the verification state.
        val id = first.engine.sendMessage(bob.identity.keyBundle, ChatContent(ChatContentKind.TEXT, text = "later"))
        val code = first.engine.currentInvite().code
        (first.store as SnapshotMeshStore).flush()
        // Removing it from nodes stops its ticks. The restarted ann below reuses the same
        // identity.
        net.nodes.remove(first)

        val ann = net.node("Ann", first.identity, snapshot())
        assertEquals(MessageStatus.QUEUED, ann.engine.messageStatus(id))
        ann.link(bob)
        // Importing ann's code as scanned in person is what later gives ann a ContactVerified
        // event from bob.
        bob.engine.importContact(code, ContactCode.Origin.SCANNED_IN_PERSON)
        net.run()
        assertEquals("later", bob.seen<MeshEvent.MessageReceived>().single().content.text)
        assertEquals(MessageStatus.DELIVERED, ann.engine.messageStatus(id))
        assertEquals(bob.engine.nodeId, ann.seen<MeshEvent.ContactVerified>().single().sender)
        assertTrue(bob.engine.isVerifiedInPerson(ann.engine.nodeId))
    }
}
