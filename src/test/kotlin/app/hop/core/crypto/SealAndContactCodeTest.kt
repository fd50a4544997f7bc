/*
 * Tests message sealing and contact codes with three freshly generated identities. The first test
 * seals a text to one recipient and round-trips the packet through encode and decode with a raised
 * hop count. It then checks that only the recipient's keys open it, even when the node id and
 * agreement key point at different people. The second test builds a signed profile card and turns
 * it into a link and a bare code. It checks that trust follows the origin passed to parse, and
 * that forged, truncated or foreign input gets its own distinct result.
 */
package app.hop.core.crypto

import app.hop.core.model.ChatContentKind
import app.hop.core.model.KeyBundle
import app.hop.core.model.PacketId
import app.hop.core.model.SenderTrust
import app.hop.core.model.SystemRandom
import app.hop.core.protocol.ChatContent
import app.hop.core.protocol.MessagePayload
import app.hop.core.protocol.Packet
import app.hop.core.protocol.PayloadCodec
import app.hop.core.protocol.ProfileCard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SealAndContactCodeTest {
    private val crypto = BouncyCastleCrypto()
    private val ann = crypto.generateIdentity()
    private val bob = crypto.generateIdentity()
    private val eve = crypto.generateIdentity()

    /**
     * Builds an unsigned card over the identity's key bundle and name, then signs it with that
     * same identity.
     */
    private fun card(id: IdentityKeys, name: String) =
        crypto.signProfile(id, ProfileCard.unsigned(id.keyBundle, name, null, null, 1_000L))

    @Test
    fun sealedMessageOpensOnlyForItsRecipient() {
        val content = ChatContent(ChatContentKind.TEXT, text = "hi Bob")
        val packet = crypto.sealMessage(ann, bob.keyBundle, content, PacketId.generate(5_000L, SystemRandom))
        // Decodes the wire form and bumps the hop count to 2, so verification and opening below
        // run on a decoded packet with a changed hop count.
        val wire = Packet.decode(packet.encode()).withHopCount(2)
        assertTrue(crypto.verifyPacket(wire))
        val payload = PayloadCodec.decode(wire) as MessagePayload
        assertEquals("hi Bob", crypto.openMessage(bob, wire, payload)?.text)
        // openMessage returns null rather than throwing for an identity that is not the recipient.
        assertNull(crypto.openMessage(eve, wire, payload))
        // Addressed to Eve's node id but sealed to Bob's agreement key: Eve's key can't open it.
        val misdirected = crypto.sealMessage(
            ann, KeyBundle(eve.keyBundle.signingKey, bob.keyBundle.agreementKey), content,
            PacketId.generate(5_000L, SystemRandom),
        )
        assertNull(crypto.openMessage(eve, misdirected, PayloadCodec.decode(misdirected) as MessagePayload))
    }

    @Test
    fun contactCodeRoundTripAndRefusals() {
        val card = card(ann, "Ann")
        val token = InviteToken.generate(SystemRandom)
        val link = ContactCode.link(card, token)
        assertTrue(ContactCode.looksLikeHop(link))
        // The scanned-in-person origin is what yields VERIFIED_IN_PERSON trust in the result.
        val ok = ContactCode.parse(link, crypto, ContactCode.Origin.SCANNED_IN_PERSON) as ContactCode.Result.Ok
        assertEquals(card, ok.card)
        assertEquals(token, ok.inviteToken)
        assertEquals(SenderTrust.VERIFIED_IN_PERSON, ok.trust)
        // A wrapped, dash-mangled paste of the bare code still parses, with plain contact trust.
        val pasted = ContactCode.encode(card).chunked(20).joinToString("\n")
        assertEquals(SenderTrust.CONTACT, (ContactCode.parse(pasted, crypto) as ContactCode.Result.Ok).trust)

        // Keeps the card's content but swaps in a signature that bob made over a card with the
        // same name, so only the signature check can fail.
        val forged = card.withSignature(card(bob, "Ann").signature)
        assertEquals(ContactCode.Result.BadSignature, ContactCode.parse(ContactCode.encode(forged), crypto))
        assertEquals(ContactCode.Result.Malformed, ContactCode.parse("HOP1:AAAA", crypto))
        // Text that does not look like a hop link or code yields NotHop rather than Malformed,
        // even with a HOP1 fragment inside.
        assertEquals(ContactCode.Result.NotHop, ContactCode.parse("https://example.org/c#HOP1:x", crypto))
    }
}
