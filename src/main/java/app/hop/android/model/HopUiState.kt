/*
 * Gathers everything the UI shows into one immutable value, from mesh health, identity and invite
 * data to chats, broadcasts, SOS alerts, partner records, voice rooms and development test state.
 * Every field has a default, so a no-argument instance is an empty state with ready set to false.
 * As a data class it can be changed field by field through the generated copy. The three members
 * at the end are recomputed from the lists on every access rather than stored.
 */
package app.hop.android.model

import app.hop.android.partner.PartnerAccountUi
import app.hop.android.partner.PartnerChoices
import app.hop.android.partner.PartnerUi
import app.hop.android.partner.SponsoredPostUi
import app.hop.android.verify.Connection
import app.hop.android.voice.RoomItem

/** Immutable snapshot rendered by the UI. */
data class HopUiState(
    val ready: Boolean = false,
    val grid: GridUi = GridUi(),
    val transports: List<TransportUi> = emptyList(),
    val missingPermissions: List<String> = emptyList(),
    val powerNote: String? = null,
    val connectStatus: String? = null,
    val nowSec: Long = 0L,

    val selfName: String = "",
    val selfStatus: String? = null,
    val selfFingerprint: String = "",
    val selfKey: String = "",
    val qrPayload: String = "",
    val selfFullName: String? = null,
    val connection: Connection? = null,
    val inviteEpoch: Int = 0,

    val meshState: MeshState = MeshState.SEARCHING,
    val direct: Int = 0,
    val reachable: Int = 0,
    val longestRoute: Int = 0,
    val queued: Int = 0,
    val ring: List<RingNode> = emptyList(),

    val contacts: List<ContactUi> = emptyList(),
    val chats: List<ChatSummary> = emptyList(),
    val requests: List<ChatSummary> = emptyList(),
    val messages: Map<String, List<ChatItem>> = emptyMap(),

    val broadcasts: List<BroadcastItem> = emptyList(),
    val newBroadcasts: Boolean = false,
    val queuedBroadcasts: Int = 0,

    val sosReceived: List<SosItem> = emptyList(),
    val unseenSos: Int = 0,
    val mySos: MySos? = null,

    val settings: MeshSettings = MeshSettings(),
    val dev: DevStats = DevStats(),
    val dataLoss: DataLoss = DataLoss.NONE,

    /** Contacts that need re-verification. */
    val reverify: List<String> = emptyList(),

    /** Sponsored posts and partnership discovery/status. */
    val sponsored: List<SponsoredPostUi> = emptyList(),
    val partnerChoices: PartnerChoices = PartnerChoices(),
    val partnerAccount: PartnerAccountUi? = null,

    /** This node's own partner record, if any. */
    val selfPartner: PartnerUi? = null,

    /** Push-to-talk rooms. */
    val rooms: List<RoomItem> = emptyList(),

    /** Authors of voice streams, keyed by stream author id. */
    val voiceAuthors: Map<String, Author> = emptyMap(),

    /** Development test state, if a test is running. */
    val devTest: DevTestUi? = null,

    /** Notice shown after a development test ends. */
    val devTestEnded: String? = null,
) {
    // Adds up the unread counts of chats only, so requests are left out. For example, chats with 2
    // and 3 unread give 5, and an empty list gives 0.
    val unreadTotal: Int get() = chats.sumOf { it.unread }
    // Returns the first alarm in list order that is not cancelled. For example, [cancelled A, live
    // B, live C] gives B. It is null when the list is empty or every alarm is cancelled.
    val activeAlarm: SosItem? get() = sosReceived.firstOrNull { !it.cancelled }
    // Scans contacts in order and returns the first match, so the earliest entry wins if keys
    // repeat. It is null when no contact has the key.
    fun contact(key: String): ContactUi? = contacts.firstOrNull { it.key == key }
}
