package app.hop.android.model

import app.hop.android.partner.PairProblem
import app.hop.android.voice.VoiceRooms
import app.hop.core.model.GeoPoint
import app.hop.core.nfc.NfcCredentials
import app.hop.core.protocol.ProfileCard
import kotlinx.coroutines.flow.StateFlow

/** Everything the UI can do. */
interface HopController {
    /**
     * The single source of UI state. Members with bodies below do nothing unless an implementation
     * overrides them, and the suspend lookups default to null.
     */
    val state: StateFlow<HopUiState>
    /**
     * The outcome is reported through onResult, not a return value. The default callback ignores
     * it.
     */
    fun send(to: String, draft: Draft, onResult: (SendResult) -> Unit = {})
    /**
     * Plain-text shortcut that wraps text in a Draft. It passes no callback, so the send result is
     * dropped.
     */
    fun sendMessage(to: String, text: String) = send(to, Draft(text))
    /** Retries a message that was not delivered. */
    fun resend(peer: String, id: String, onResult: (SendResult) -> Unit = {}) {}
    /**
     * Accept and reject have no default body, so every implementation must handle both.
     */
    fun acceptRequest(peer: String)
    fun rejectRequest(peer: String)
    /**
     * One call both sets and lifts the block, chosen by value.
     */
    fun setBlocked(peer: String, value: Boolean)
    /** The system granted/withdrew a permission afterwards - re-reads the capabilities. */
    fun permissionsChanged() {}
    /** Mutes ads from partner [partnerId]. */
    fun hidePartnerAds(partnerId: String, name: String) {}
    /** Hides a sponsored ad. */
    fun hideSponsored(postId: String, label: String) {}
    /** Returns a muted ad to the board. */
    fun unhideAd(id: String) {}
    /** Signs out of the current partner and asks for the code again. */
    fun renewPartnerNow() {}
    /**
     * Pairs a partner server with [code]; [deviceName] is the product label sent to the partner.
     * [onResult] reports the outcome.
     */
    fun pairPartner(code: String, deviceName: String, onResult: (PairProblem?) -> Unit = {}) {}
    /** Postpones pairing with a partner. */
    fun partnerPairLater() {}
    /** Partner block: [value] true = set it, false = lift it. */
    fun setPartnerBlocked(partnerId: String, name: String, value: Boolean) {}
    /** Unpairs from the current partner. */
    fun unpairPartner() {}
    /** Marks broadcasts as seen. */
    fun markBroadcastsSeen()
    /**
     * Removes the whole conversation with peer. deleteMessage removes a single message by id.
     */
    fun deleteConversation(peer: String)
    /** Deletes a single message. */
    fun deleteMessage(peer: String, id: String)
    /**
     * Defaults to a no-op, so an implementation that does not override it silently ignores the
     * call.
     */
    fun setHiddenFrom(peer: String, value: Boolean) {}
    /** Local name (nickname) for a contact - empty to return to the sender's full name. */
    fun setNickname(peer: String, nickname: String?) {}
    /** The display name I set myself. */
    fun setFullName(name: String?) {}
    /** My card for others to scan. */
    suspend fun currentInvite(): InviteUi? = null
    /**
     * Imports an invite from text or a scanned code.
     * [scannedInPerson] - the code was scanned in person; [onResult] gets the [ImportResult].
     */
    fun importCode(
        text: String,
        scannedInPerson: Boolean,
        onResult: (ImportResult) -> Unit = {},
    ) {}
    /** Adds a contact from [card]; [scannedInPerson] - the card was scanned in person. */
    fun addContact(card: ProfileCard, scannedInPerson: Boolean) {}
    /** Withdraws the verification of a contact. */
    fun unverifyContact(peer: String) {}
    fun setNearbyMuted(peer: String, muted: Boolean) {}
    /** Removes a contact. */
    fun removeContact(peer: String) {}
    /** Dismisses a connection entry. */
    fun dismissConnection(id: Long) {}
    /** Undoes the dismissal of a connection entry. */
    fun undoConnection(id: Long) {}
    fun openChat(peer: String?)
    fun start()
    fun updateProfile(name: String, status: String?)
    fun setSosSharing(on: Boolean)
    /** Applies [transform] to the mesh settings. */
    fun updateSettings(transform: (MeshSettings) -> MeshSettings)
    /** Updates the location sent in the SOS without restarting it. */
    fun updateSosLocation(location: GeoPoint, locatedAtMs: Long)
    /**
     * Broadcasts an SOS, optionally with [location]. [shareLocation] decides whether
     * the location goes into the payload at all.
     */
    fun sendSos(text: String?, location: GeoPoint? = null, locatedAtMs: Long? = null, shareLocation: Boolean = location != null)
    fun cancelSos()
    /** Dismisses my own SOS notice. */
    fun dismissMySos()
    /** Marks SOS alerts as read. */
    fun markSosSeen()
    /** Dismisses the data-loss notice. */
    fun dismissDataLoss() {}
    /** Dismisses the re-verification alert. */
    fun dismissReverify() {}
    /**
     * [lifetimeMin] - how long the message lives on the mesh, in minutes.
     * [withPartnerBadge] - whether we ask for a partner badge.
     */
    fun broadcast(text: String, lifetimeMin: Int, withPartnerBadge: Boolean = true)
    /** Bytes left for a broadcast of [text]; null when not supported. */
    suspend fun broadcastBytesLeft(text: String, withBadge: Boolean = true): Int? = null
    /** Image attached to message [id]. */
    suspend fun messageImage(id: String): ByteArray? = null
    /** Credentials for an offline (NFC) invite. */
    suspend fun nfcCredentials(): NfcCredentials? = null
    /** Partner logo by its hash. */
    suspend fun partnerLogo(hashHex: String): ByteArray? = null
    /** Starts the dev traffic generator towards [peer]. */
    fun startDevTest(peer: String, everySec: Int, hours: Int?, vanish: Boolean = false) {}
    /**
     * Does nothing by default, like startDevTest, so overriding only one of the pair leaves the
     * other inert.
     */
    fun stopDevTest() {}

    /** Connects over the internet to [host]:[port]. */
    fun connectTo(host: String, port: Int) {}

    /** The voice-room layer; null when not available. */
    fun voiceRooms(): VoiceRooms? = null
}
