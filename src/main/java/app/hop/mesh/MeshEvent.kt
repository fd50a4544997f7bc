package app.hop.mesh

import app.hop.core.crypto.SendFailure
import app.hop.core.model.MessageStatus
import app.hop.core.model.NodeId
import app.hop.core.model.PacketId
import app.hop.core.model.SenderTrust
import app.hop.core.model.TransportKind
import app.hop.core.partner.PartnerCert
import app.hop.core.protocol.BroadcastPayload
import app.hop.core.protocol.ChatContent
import app.hop.core.protocol.ProfileCard
import app.hop.core.protocol.SosPayload

/**
 * One thing that happened in the mesh, for observers to react to.
 */
sealed interface MeshEvent {
    /** A chat message arrived. */
    data class MessageReceived(
        val packetId: PacketId,
        val sender: NodeId,
        val senderSigningKey: ByteArray,
        val content: ChatContent,
        val createdAt: Long,
        val hopCount: Int,
        val senderTrust: SenderTrust = SenderTrust.STRANGER,
        /** The sender's partner certificate, when the message carries one. */
        val partner: PartnerCert? = null,
    ) : MeshEvent {
        /** Fingerprint of the sender. */
        val fingerprint: String get() = sender.fingerprint()
    }

    /** A broadcast arrived from a neighbor. */
    data class BroadcastReceived(
        val packetId: PacketId,
        val sender: NodeId,
        val payload: BroadcastPayload,
        val createdAt: Long,
        val hopCount: Int,
        val expiresAt: Long,
        val senderTrust: SenderTrust = SenderTrust.STRANGER,
        /** The sender's card name, if known. */
        val cardName: String? = null,
        /** The sender's partner certificate, when the broadcast carries one. */
        val partner: PartnerCert? = null,
    ) : MeshEvent { val fingerprint: String get() = sender.fingerprint() }

    /**
     * A device's full name arrived. [fullName] may be null.
     */
    data class FullNameReceived(
        val sender: NodeId,
        val fullName: String?,
        val createdAt: Long,
    ) : MeshEvent

    /** An SOS arrived from a neighbor. */
    data class SosReceived(
        val packetId: PacketId,
        val sender: NodeId,
        val payload: SosPayload,
        val createdAt: Long,
        val hopCount: Int,
        val senderTrust: SenderTrust = SenderTrust.STRANGER,
        /** The sender's card name, if known. */
        val cardName: String? = null,
        /** The sender's partner certificate, when the SOS carries one. */
        val partner: PartnerCert? = null,
    ) : MeshEvent { val fingerprint: String get() = sender.fingerprint() }

    /** A neighbor's profile card was received (or refreshed). */
    data class ProfileLearned(val profile: ProfileCard) : MeshEvent

    /** A peer transport attached: they're reachable over [transport]. */
    data class PeerConnected(
        val nodeId: NodeId,
        val profile: ProfileCard,
        val transport: TransportKind,
    ) : MeshEvent

    /** The presence of [nodeId] changed. */
    data class PresenceChanged(val nodeId: NodeId) : MeshEvent

    /** A peer transport dropped. */
    data class PeerDisconnected(val nodeId: NodeId) : MeshEvent

    /** The mesh topology changed. */
    data object TopologyChanged : MeshEvent

    /** A partner certificate was learned for [node]. */
    data class PartnerLearned(val node: NodeId, val cert: PartnerCert) : MeshEvent

    /** An announced voice room was seen. */
    class VoiceRoomSeen(val room: VoiceRoomInfo) : MeshEvent
    /** A voice room's state changed. */
    class VoiceRoomUpdated(val room: VoiceRoomInfo) : MeshEvent
    /** A voice room is gone. */
    class VoiceRoomGone(val host: NodeId, roomId: ByteArray, val reason: Reason) : MeshEvent {
        /**
         * Copied at construction so later writes to the caller's array cannot change this event.
         */
        private val id: ByteArray = roomId.copyOf()
        /**
         * Each read returns a fresh copy, so callers cannot alter the stored id, and every read
         * allocates. Compare ids with contentEquals, not ==. VoiceRoomGone is a plain class, so
         * two instances are equal only when they are the same object.
         */
        val roomId: ByteArray get() = id.copyOf()
        /**
         * Why the room is gone.
         */
        enum class Reason { CLOSED, EXPIRED, BLOCKED }
    }

    /** A contact acknowledged our verification. [card] is the contact's name card, if any. */
    data class VerifyAcknowledged(
        val owner: NodeId,
        val card: ProfileCard?,
        val at: Long,
    ) : MeshEvent

    /**
     * A contact was verified.
     */
    data class ContactVerified(
        val sender: NodeId,
        val card: ProfileCard,
        val at: Long,
        val viaToken: Boolean = true,
    ) : MeshEvent {
        /**
         * Derived from sender on every read rather than stored. Because it is declared in the
         * body, it takes no part in the generated equals, hashCode or toString.
         */
        val fingerprint: String get() = sender.fingerprint()
    }

    /** A human-readable line for the debug log. */
    data class Log(val at: Long, val level: Level, val text: String) : MeshEvent {
        /**
         * Constants are ordered by severity, so ordinal and compareTo rank DEBUG below INFO below
         * WARN. Reordering or inserting constants changes any filtering built on that order.
         */
        enum class Level { DEBUG, INFO, WARN }
    }

    /**
     * Reports a new status for the message identified by packetId. Take the outcome from status;
     * failure stays null unless a reason is known, so a null failure alone says nothing about
     * success.
     */
    data class MessageStatusChanged(
        val packetId: PacketId,
        val status: MessageStatus,
        /** Why the send failed, when known; null otherwise. */
        val failure: SendFailure? = null,
    ) : MeshEvent
}
