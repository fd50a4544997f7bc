package app.hop.core.crypto

import app.hop.core.model.KeyBundle
import app.hop.core.model.PacketId
import app.hop.core.model.PacketType
import app.hop.core.protocol.ChatContent
import app.hop.core.protocol.CipherSuite
import app.hop.core.protocol.EncryptedEnvelope
import app.hop.core.protocol.MessagePayload
import app.hop.core.protocol.Packet
import app.hop.core.protocol.ProfileCard
import app.hop.core.protocol.Protocol
import app.hop.core.protocol.ProtocolException

/**
 * Packet-level composition: envelope + AEAD + signature, assembled in one place.
 */

/** Signs [packet], whose signature slot is currently empty. */
fun CryptoProvider.signPacket(identity: IdentityKeys, packet: Packet): Packet {
    // verifyPacket checks against senderKey, so a packet signed with a different identity's key
    // would never verify.
    require(packet.senderKey.contentEquals(identity.keyBundle.signingKey)) {
        "packet sender is not this identity"
    }
    return packet.withSignature(sign(identity, packet.signingInput()))
}

/**
 * Uses the key carried in the packet itself: this proves the packet matches its senderKey, not who
 * owns that key.
 */
fun CryptoProvider.verifyPacket(packet: Packet): Boolean =
    verify(packet.senderKey, packet.signingInput(), packet.signature)

/** Signs a card for this identity; the card must carry this identity's signing key. */
fun CryptoProvider.signProfile(identity: IdentityKeys, card: ProfileCard): ProfileCard {
    // Same rule as signPacket: verifyProfile checks against the card's own signingKey.
    require(card.signingKey.contentEquals(identity.keyBundle.signingKey)) {
        "card is not for this identity"
    }
    return card.withSignature(sign(identity, card.signingInput()))
}

/** False not only for a bad signature but also for a card whose agreement key is
 * not a valid X25519 public key. */
fun CryptoProvider.verifyProfile(card: ProfileCard): Boolean =
    X25519Keys.isValidPublicKey(card.agreementKey) &&
        verify(card.signingKey, card.signingInput(), card.signature)

/**
 * Seals and signs a message. The packet is built unsigned, then signed.
 *
 * @throws SealException with a reportable reason.
 */
fun CryptoProvider.sealMessage(
    identity: IdentityKeys,
    recipient: KeyBundle,
    content: ChatContent,
    packetId: PacketId,
    lifetimeSec: Long = Protocol.policy(PacketType.MESSAGE).defaultLifetimeSec,
    hopLimit: Int = Protocol.policy(PacketType.MESSAGE).defaultHopLimit,
): Packet {
    val type = PacketType.MESSAGE
    val sender = identity.keyBundle.signingKey
    val recipientId = recipient.nodeId
    // openMessage rebuilds this from packet.associatedData(), so these values must equal the ones
    // given to Packet.unsigned below or opening fails.
    val aad = Packet.associatedData(
        1, type, packetId, sender, recipientId,
        packetId.timestampMillis, lifetimeSec, hopLimit,
    )
    // Checked before sealing so a malformed or listed small-order key fails with a reportable
    // reason.
    if (!X25519Keys.isValidPublicKey(recipient.agreementKey)) {
        throw SealException(SendFailure.INVALID_RECIPIENT_KEY, "invalid recipient agreement key")
    }
    val box = try {
        seal(recipient.agreementKey, HpkeInfo.MESSAGE, aad, content.encode())
    } catch (e: Exception) {
        // Any seal error is reported as a recipient-key failure.
        throw SealException(SendFailure.INVALID_RECIPIENT_KEY, "HPKE seal failed", e)
    }
    val payload = MessagePayload(
        EncryptedEnvelope(
            CipherSuite.HPKE_X25519_SHA256_CHACHA20POLY1305,
            box.encapsulatedKey,
            box.ciphertext,
        ),
    ).encode()
    // The limit applies to the encoded payload, including envelope overhead, not to the plain
    // content.
    if (payload.size > Protocol.policy(type).maxPayload) {
        throw SealException(SendFailure.TOO_LARGE, "message too large")
    }
    val unsigned = Packet.unsigned(type, packetId, sender, recipientId, payload, lifetimeSec, hopLimit)
    // Signing last means the signature covers the final payload.
    return signPacket(identity, unsigned)
}

/** Opens chat content addressed to [identity], or returns null: a wrong recipient,
 * an unsupported suite, a failed decryption, or content that fails strict decoding
 * are all dropped the same way. */
fun CryptoProvider.openMessage(identity: IdentityKeys, packet: Packet, payload: MessagePayload): ChatContent? {
    // Other types and destinations are dropped before any decryption work.
    if (packet.type != PacketType.MESSAGE || packet.destination != identity.nodeId) return null
    val envelope = payload.envelope
    if (envelope.suite != CipherSuite.HPKE_X25519_SHA256_CHACHA20POLY1305) return null
    val plain = open(
        identity, HpkeInfo.MESSAGE, packet.associatedData(),
        envelope.encapsulatedKey, envelope.ciphertext,
    ) ?: return null
    // Only ProtocolException maps to null; other decoding exceptions propagate.
    return try {
        ChatContent.decode(plain)
    } catch (e: ProtocolException) {
        null
    }
}
