package app.hop.android.voice

import app.hop.android.voice.wifi.HotspotSecurity
import app.hop.android.voice.wifi.RoomHostWifi
import app.hop.android.voice.wifi.VoiceWifiDiag
import app.hop.core.crypto.CryptoProvider
import app.hop.core.crypto.IdentityKeys
import app.hop.core.model.SystemRandom
import app.hop.core.protocol.VoiceRoomPayload
import app.hop.core.voice.RoomAnnouncement
import app.hop.core.voice.RoomLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class VoiceRooms(
    private val crypto: CryptoProvider,
    private val hooks: Hooks,
    private val scope: CoroutineScope,
) {
    /** Hosting side - null when we don't host. */
    private var hosting: Hosting? = null

    companion object {}

    /**
     * Alerts passed to [Hooks.alert].
     *
     * [HOTSPOT_STOPPED] = Android itself shut off the room's Wi-Fi; the alert is
     * only raised while the app is not visible.
     */
    enum class VoiceAlert { LOST, CLOSED, KICKED, BATTERY, SPEAKER_GRANTED, HOTSPOT_STOPPED }

    /**
     * Signed room link for the QR code. Outside demo mode the room's code payload
     * is used when there is one; otherwise [payload] with the host name cut to
     * 40 characters. Returns null when building or signing the link fails.
     */
    private suspend fun qrLink(
        identity: IdentityKeys,
        roomId: ByteArray,
        payload: VoiceRoomPayload,
        hostName: String,
        demo: Boolean,
    ): String? = runCatching {
        // Demo mode skips the code payload, so the link always carries the plain payload.
        val coded = if (demo) null else hooks.codePayload(roomId)
        // A code payload is signed as it is; only the fallback gets the 40-character name and no
        // code.
        val signed = coded ?: payload.copy(hostName = hostName.take(40), code = null)
        RoomLink.encode(RoomAnnouncement.sign(crypto, identity, signed, now(), SystemRandom))
    }.getOrNull()

    private fun hotspotDataOf(r: RoomHostWifi.Result.Started): VoiceRoomPayload.Hotspot? {
        val security = HotspotSecurity.fromSoftAp(r.softApSecurity)
        // Building the hotspot entry may throw; the payload then gets no hotspot, but the start is
        // still logged.
        val hotspot = runCatching {
            VoiceRoomPayload.Hotspot(r.ssid, r.passphrase, security)
        }.getOrNull()
        // The diagnostics carry the security parsed from the soft AP value, not the raw value.
        val diag = r.diag.copy(security = security)
        VoiceWifiDiag.hostStarted(diag)
        val ssid = r.ssid
        // The SSID is already in the log line itself.
        hooks.log(
            "pok\u00f3j: sie\u0107 Wi\u2011Fi \u201e${ssid}\u201d: " +
                VoiceWifiDiag.hostLines(diag)
                    .filterNot { it.startsWith("SSID") }
                    .joinToString(" \u00b7 ")
        )
        return hotspot
    }

    private fun watchHotspot(h: Hosting, hs: RoomHostWifi) {
        hs.onStoppedBySystem = { reason ->
            scope.launch { hotspotStopped(h, hs, reason) }
        }
        // Already down before the watch was set: report it with reason -2.
        if (!hs.active) {
            // Goes through the same checks as a stop reported by the system.
            scope.launch { hotspotStopped(h, hs, -2) }
        }
    }

    private fun hotspotStopped(h: Hosting, hs: RoomHostWifi, reason: Int) {
        // Acts only while this Hosting is still the current one and still owns this hotspot, so a
        // late stop from an earlier room or a replaced hotspot changes nothing.
        if (hosting === h && h.hotspot === hs) {
            VoiceWifiDiag.hostStopped(now(), reason)
            hooks.log("pok\u00f3j: Android wy\u0142\u0105czy\u0142 sie\u0107 Wi\u2011Fi pokoju (pow\u00f3d $reason)")
            update { it.copy(hotspotLost = true, hotspotActive = false) }
            if (!hooks.appVisible()) {
                hooks.alert(VoiceAlert.HOTSPOT_STOPPED, h.draft.name.trim())
            }
            hooks.service(true)
        }
    }
}
