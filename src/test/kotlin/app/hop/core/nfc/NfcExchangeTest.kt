/*
 * Drives the NFC contact exchange end to end with no hardware. A reader exchange and a card
 * responder are wired directly, sharing a mutable clock that moves 10 ms per APDU. The first test
 * checks that one tap swaps both sides' contact data exactly once and that a second tap is refused
 * as BUSY. The second test checks that credentials whose signer does not match the code are
 * rejected before the card reports any peer.
 */
package app.hop.core.nfc

import app.hop.core.crypto.BouncyCastleCrypto
import app.hop.core.crypto.IdentityKeys
import app.hop.core.crypto.InviteToken
import app.hop.core.crypto.signProfile
import app.hop.core.model.SystemRandom
import app.hop.core.protocol.ProfileCard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NfcExchangeTest {
    private val crypto = BouncyCastleCrypto()
    /**
     * Manual clock read by the card responder. tap advances it per command and the tests jump it
     * forward.
     */
    private var now = 1_000_000L

    /**
     * Builds credentials from a self-signed profile card plus an invite token, generating a fresh
     * token unless one is given.
     */
    private fun credentials(id: IdentityKeys, name: String, token: InviteToken = InviteToken.generate(SystemRandom)) =
        NfcCredentials.create(
            crypto, id, crypto.signProfile(id, ProfileCard.unsigned(id.keyBundle, name, null, null, 1L)), token,
        )

    /** Runs one tap: reader APDUs go straight into the card. */
    private fun tap(card: NfcCardResponder, reader: NfcReaderExchange): NfcReaderExchange.Step {
        var command = reader.start()
        // Caps a tap at 64 round trips. If the reader still wants to send after that, the tap ends
        // as a transport error.
        repeat(64) {
            now += 10
            // Each command is encoded to bytes and the card's raw response is fed back, as it
            // would be over the air.
            when (val step = reader.onResponse(card.process(command.encode()))) {
                is NfcReaderExchange.Step.Send -> command = step.command
                else -> return step
            }
        }
        return reader.onTransportError()
    }

    @Test
    fun cardAndReaderExchangeContactsOnce() {
        val ann = crypto.generateIdentity()
        val bob = crypto.generateIdentity()
        val annToken = InviteToken.generate(SystemRandom)
        val card = NfcCardResponder(crypto, SystemRandom) { now }
        val received = mutableListOf<NfcPeer>()
        // The callback collects every peer the card accepts.
        card.arm(credentials(ann, "Ann", annToken)) { received += it }

        val bobCreds = credentials(bob, "Bob")
        val done = tap(card, NfcReaderExchange(bobCreds, crypto, SystemRandom)) as NfcReaderExchange.Step.Done
        assertEquals(ann.nodeId, done.peer.node)
        assertEquals(annToken, done.peer.token)
        // The card side learned bob's node and code, while the reader side learned ann's node and
        // the token ann armed with.
        assertEquals(listOf(bob.nodeId), received.map { it.node })
        assertEquals(bobCreds.code, received.single().code)

        // DONE wiped the card's credentials: another tap after the cool-down is refused.
        now += 10_000
        val again = tap(card, NfcReaderExchange(credentials(bob, "Bob"), crypto, SystemRandom))
        assertEquals(NfcFailure.BUSY, (again as NfcReaderExchange.Step.Failed).failure)
        // The card still reports armed after refusing with BUSY.
        assertTrue(card.isArmed())
    }

    @Test
    fun offerSignedByAnotherKeyIsRejected() {
        val ann = crypto.generateIdentity()
        val bob = crypto.generateIdentity()
        val eve = crypto.generateIdentity()
        val card = NfcCardResponder(crypto, SystemRandom) { now }
        val received = mutableListOf<NfcPeer>()
        card.arm(credentials(ann, "Ann")) { received += it }
        // Eve replays Bob's code but can only sign with her own key.
        val bobCode = credentials(bob, "Bob").code
        // Pairs bob's code with eve's node id and a signer that uses eve's key.
        val impostor = NfcCredentials(bobCode, eve.nodeId) { crypto.sign(eve, it) }
        val step = tap(card, NfcReaderExchange(impostor, crypto, SystemRandom))
        assertEquals(NfcFailure.REJECTED, (step as NfcReaderExchange.Step.Failed).failure)
        // The rejection means the card's callback never fired.
        assertTrue(received.isEmpty())
    }
}
