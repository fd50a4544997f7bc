/*
 * Adapts the controller to the voice-room hooks, where each hook either reads controller state or
 * forwards to the runtime. When no runtime is present, these calls return null or false, or do
 * nothing. Announcing a room and looking up a code payload both swallow failures, and an announce
 * failure is also logged. Alerts become a title and text that are handed to the optional notifier.
 */
package app.hop.android.real

import app.hop.android.i18n.tr
import app.hop.android.model.Author
import app.hop.android.voice.VoiceRoomService
import app.hop.android.voice.VoiceRooms
import app.hop.core.crypto.IdentityKeys
import app.hop.core.model.NodeId
import app.hop.core.model.SenderTrust
import app.hop.core.protocol.ProfileCard
import app.hop.core.protocol.VoiceRoomPayload

/** {@link VoiceRooms.Hooks} over the controller. */
class RealControllerVoiceHooks(private val controller: RealController) : VoiceRooms.Hooks {

    override fun identity(): IdentityKeys? = controller.identityOrNull()

    /**
     * A failing core call yields null, the same result as a missing runtime.
     */
    override suspend fun publicCard(): ProfileCard? =
        controller.runtime?.let { runCatching { it.call { core -> core.publicProfile } }.getOrNull() }

    override suspend fun announce(payload: VoiceRoomPayload, hotspotInNearby: Boolean): Boolean {
        val runtime = controller.runtime ?: return false
        return try {
            // Success means openVoiceRoom returned a non-null value; a thrown error is logged with
            // its message and reported as false.
            runtime.openVoiceRoom(payload, hotspotInNearby = hotspotInNearby) != null
        } catch (t: Throwable) {
            controller.addLogAsync("pokój: ogłoszenie odrzucone (${t.message})")
            false
        }
    }

    override suspend fun codePayload(roomId: ByteArray): VoiceRoomPayload? =
        controller.runtime?.let {
            // Hotspot data is always requested here; any error in the call becomes null.
            runCatching { it.call { core -> core.ownVoiceRoomForCode(roomId, includeHotspot = true) } }.getOrNull()
        }

    override fun participants(roomId: ByteArray, count: Int) {
        controller.runtime?.setVoiceRoomParticipants(roomId, count)
    }

    override fun withdraw(roomId: ByteArray) {
        controller.runtime?.closeVoiceRoom(roomId)
    }

    /**
     * A cached author for the key wins; otherwise a stranger is built from the claimed name, with
     * the node id's fingerprint, or the key's first 20 characters if hex parsing fails.
     */
    override fun authorOf(key: String, claimed: String): Author = controller.voiceAuthors[key]
        ?: Author.of(
            SenderTrust.STRANGER, null, claimed,
            runCatching { NodeId.fromHex(key).fingerprint() }.getOrDefault(key.take(20)),
            partnerNames = controller.partnerView.names
        )

    override fun appVisible(): Boolean = controller.uiVisible

    override fun service(running: Boolean) {
        // Posted through controller.main, so the service sync does not run on the caller's thread.
        controller.main.post { VoiceRoomService.sync(controller.context, running) }
    }

    override fun alert(kind: VoiceRooms.VoiceAlert, roomName: String, detail: String?) {
        val (title, text) = when (kind) {
            VoiceRooms.VoiceAlert.LOST -> tr("Pokój głosowy") to
                tr("Nie słyszysz pokoju „{0}” — połączenie zerwane", roomName)
            VoiceRooms.VoiceAlert.CLOSED -> tr("Pokój głosowy") to
                tr("Pokój „{0}” zamknięty", roomName)
            VoiceRooms.VoiceAlert.KICKED -> tr("Pokój głosowy") to
                tr("Usunięto Cię z pokoju „{0}”", roomName)
            // BATTERY shows the supplied detail, falling back to the room name when detail is
            // null.
            VoiceRooms.VoiceAlert.BATTERY -> tr("Twój pokój") to (detail ?: roomName)
            VoiceRooms.VoiceAlert.SPEAKER_GRANTED -> tr("Pokój głosowy") to
                tr("Masz głos w pokoju „{0}”. Otwórz HOP, aby mówić.", roomName)
            VoiceRooms.VoiceAlert.HOTSPOT_STOPPED -> tr("Twój pokój") to
                tr("Android wyłączył sieć Wi‑Fi pokoju „{0}” — nikt nie może się połączyć. Otwórz HOP.", roomName)
        }
        // The key is "voice-" plus the kind name, for example voice-KICKED. If no notifier is set,
        // nothing is sent.
        controller.notifier?.invoke(
            HopNotification(
                kind = HopNotification.Kind.VOICE,
                key = "voice-${kind.name}",
                title = title,
                text = text,
            )
        )
    }

    override fun log(text: String) = controller.addLogAsync(text)
}
