package app.hop.android.voice

import app.hop.core.protocol.VoiceRoomPayload

object VoicePermissions {
    const val MIC = "android.permission.RECORD_AUDIO"
    const val NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS"

    /** Android 13 splits the Wi-Fi permission out of location. */
    const val NEARBY_WIFI = "android.permission.NEARBY_WIFI_DEVICES"
    const val FINE = "android.permission.ACCESS_FINE_LOCATION"
    const val COARSE = "android.permission.ACCESS_COARSE_LOCATION"

    fun hotspot(sdk: Int) = if (sdk >= 33) NEARBY_WIFI else FINE

    /**
     * Which permissions to ask for before the room is created, leaving out
     * those already granted.
     *
     * Hotspot asks for nearby-Wi-Fi rather than location on 13+.
     */
    fun forCreate(sdk: Int, draft: RoomDraft, granted: (String) -> Boolean): List<String> = buildList {
        add(MIC)
        if (draft.shareLocation) { add(FINE); add(COARSE) }
        if (sdk >= 33) add(NOTIFICATIONS)
        // Below API 33, hotspot() is FINE, which shareLocation may already have added. distinct()
        // keeps it to one request.
        if (draft.link.resolved() == LinkChoice.HOTSPOT) add(hotspot(sdk))
    }.distinct().filterNot(granted)

    /** How the permissions granted for a room draft affect the created room. */
    data class CreateOutcome(
        val sharesLocation: Boolean,
        val locationRefused: Boolean,
        val micMissing: Boolean,
        val hotspotBlocked: Boolean,
    )

    /**
     * Either location grant counts. sharesLocation and locationRefused are never both true, and
     * both are false when the draft doesn't share location.
     */
    fun createOutcome(sdk: Int, draft: RoomDraft, granted: (String) -> Boolean) = CreateOutcome(
        sharesLocation = draft.shareLocation && (granted(FINE) || granted(COARSE)),
        locationRefused = draft.shareLocation && !(granted(FINE) || granted(COARSE)),
        micMissing = !granted(MIC),
        hotspotBlocked = draft.link.resolved() == LinkChoice.HOTSPOT &&
            !granted(hotspot(sdk)),
    )

    /**
     * Which permissions a listener is asked for when joining, leaving out
     * those already granted: the microphone in mode 1, and from API 33
     * notifications plus nearby-Wi-Fi for hotspot rooms.
     */
    fun forJoin(sdk: Int, mode: Int, link: RoomLinkKind, granted: (String) -> Boolean): List<String> = buildList {
        if (mode == VoiceRoomPayload.MODE_PTT) add(MIC)
        // A join below API 33 never asks for FINE. Within this branch hotspot() always yields
        // NEARBY_WIFI.
        if (sdk >= 33) {
            add(NOTIFICATIONS)
            if (link == RoomLinkKind.HOTSPOT) add(hotspot(sdk))
        }
    }.filterNot(granted)

    /** The reason a join cannot go ahead, or null when nothing blocks it. */
    fun joinBlocker(sdk: Int, link: RoomLinkKind, granted: (String) -> Boolean) = when {
        // The API check comes first, so below 29 every link kind reports OLD_ANDROID.
        sdk < 29 -> JoinError.OLD_ANDROID
        link == RoomLinkKind.P2P_ONLY -> JoinError.P2P_ANDROID
        // The nearby-Wi-Fi permission only blocks from API 33. Older hotspot joins aren't blocked
        // on permission here.
        link == RoomLinkKind.HOTSPOT && sdk >= 33 && !granted(NEARBY_WIFI) -> JoinError.NEARBY_WIFI_PERMISSION
        else -> null
    }
}
