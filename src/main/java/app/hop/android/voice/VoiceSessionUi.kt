package app.hop.android.voice

import app.hop.android.model.Author
import app.hop.core.protocol.VoiceRoomPayload

/**
 * UI state of the open voice session, in one object.
 */
data class VoiceSessionUi(
    // ── Identity / room ───────────────────────────────────────────────
    val host: Boolean,
    val roomName: String,
    val mode: Int,
    val language: String?,
    val roomKey: String,
    val hostAuthor: Author? = null,
    val hostId: String = "",
    val hostIdFull: String = "",

    // ── Room properties ───────────────────────────────────────────────
    val passwordProtected: Boolean = false,
    /** When the host opened the room, in epoch milliseconds. */
    val openedAtMs: Long = 0L,
    /** Participant cap; 0 = no cap. */
    val maxParticipants: Int = 0,

    // ── Participants ──────────────────────────────────────────────────
    val participants: List<ParticipantUi> = emptyList(),

    // ── Mic / local state ─────────────────────────────────────────────
    val mic: MicState = MicState.MUTED,
    val micLevel: Float = 0f,
    val micSilent: Boolean = false,
    val location: HostLocationUi = HostLocationUi(false),
    val battery: BatteryUi? = null,
    val qrLink: String? = null,
    val ssid: String? = null,
    val link: RoomLinkKind = RoomLinkKind.HOTSPOT,

    val hotspotInNearby: Boolean = false,
    /** Which member holds the floor, or null when it is free. */
    val floorHolder: Int? = null,
    val floorSinceMs: Long? = null,
    val floorHolderName: String? = null,

    // ── Hotspot and security cues ─────────────────────────────────────
    val passwordExhausted: Boolean = false,
    val hotspotStopped: Boolean = false,
    val hotspotRestarting: Boolean = false,
    val wifiDirectJoin: Boolean = false,
    val nameWarning: Boolean = false,
    val impostor: Boolean = false,
    val impostorResembles: String? = null,
    val impostorMimicry: Boolean = false,

    // ── Connection ────────────────────────────────────────────────────
    val phase: RoomPhase = RoomPhase.Connected,
    val myIndex: Int = 0,
    val quality: Quality = Quality.GOOD,
    /** 0 = unknown. */
    val latencyMs: Int = 0,
    val audioFlowing: Boolean = false,
    val talkingName: String? = null,
    val talkingIsHost: Boolean = false,
    /** Why audio is paused; null = not paused. */
    val paused: PauseReason? = null,
    val route: AudioRoute = AudioRoute.SPEAKER,
    val routeName: String? = null,
    val sharesLocation: Boolean = false,
    val source: SourceFix? = null,
    val sourceWithdrawn: Boolean = false,
    val speaker: Boolean = false,

    // ── Floor ─────────────────────────────────────────────────────────
    val ptt: PttState = PttState.FREE,
    /** When the current talk started; null = not talking. */
    val talkStartedAtMs: Long? = null,
    /** Maximum talk duration, default 60 s. */
    val maxTalkMs: Long = 60_000L,
    val notice: String? = null,
    val noticeAtMs: Long = 0L,

    // ── Permissions ───────────────────────────────────────────────────
    val micPermission: Boolean = true,
) {
    /** [mode] 0 is the broadcast mode. */
    val broadcast: Boolean get() = mode == VoiceRoomPayload.MODE_BROADCAST

    // Counts every entry in participants, without filtering by role or state. It is the same count
    // that full compares against maxParticipants, so with a cap of 3 and three entries this gives
    // 3 and the room reads as full. An empty list gives 0.
    val listeners: Int get() = participants.size

    /** The room is full; a room without a cap (max 0) is never full. */
    val full: Boolean get() = maxParticipants > 0 && participants.size >= maxParticipants
}
