/*
 * Starts the network request for joining a host's hotspot with the chosen join method and routes
 * the outcomes to the supplied callbacks. The P2p method creates a Wi‑Fi Direct join, stores it on
 * the joined room and filters its callbacks by identity. A Specifier method asks the room's Wi‑Fi
 * join, passing the method's security setting. Both use the same request timeout.
 */
package app.hop.android.voice

import android.net.Network
import android.os.Build

import app.hop.android.voice.net.SocketBinder
import app.hop.android.voice.wifi.HotspotJoinPlan
import app.hop.android.voice.wifi.JoinMethod
import app.hop.android.voice.wifi.RoomP2pJoin
import app.hop.android.voice.wifi.RoomWifiJoin
import app.hop.core.protocol.VoiceRoomPayload

import java.net.InetAddress

import kotlinx.coroutines.Job

/**
 * Zamawia sieć u gospodarza: przez network specifier albo przez Wi‑Fi Direct.
 * Gdy Wi‑Fi Direct nie jest dostępne, od razu zgłasza niedostępność.
 */
internal fun startHostWifi(
    method: JoinMethod,
    wifi: RoomWifiJoin,
    hotspot: VoiceRoomPayload.Hotspot,
    onLost: () -> Unit,
    onLink: (String) -> Unit,
    rooms: VoiceRooms,
    joined: VoiceRooms.Joined,
    onUnavailable: (localized: Boolean) -> Job,
    onAvailable: (SocketBinder, InetAddress?) -> Job,
) {
    // On API levels below Q, the P2p method reports unavailability at once with localized set to
    // true and makes no request.
    when (method) {
        // Wi‑Fi Direct dopiero od API 29.
        JoinMethod.P2p -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val p2p = RoomP2pJoin(rooms.context)
            // This is stored before the request so that the callbacks' identity check matches this
            // join. A later join that replaces joined.p2p silences this one's callbacks.
            joined.p2p = p2p
            p2p.request(
                ssid = hotspot.ssid, passphrase = hotspot.passphrase,
                watchdogMs = HotspotJoinPlan.REQUEST_TIMEOUT_MS.toInt(),
                onConnected = { host ->
                    // Wywołania od zastąpionego połączenia P2P są pomijane.
                    if (joined.p2p === p2p) onAvailable(SocketBinder.DEFAULT, host)
                },
                onUnavailable = { localized -> if (joined.p2p === p2p) onUnavailable(localized) },
                onLost = { if (joined.p2p === p2p) onLost() },
                onLink = onLink,
            )
        } else onUnavailable(true)
        is JoinMethod.Specifier -> wifi.request(
            ssid = hotspot.ssid, passphrase = hotspot.passphrase,
            security = method.security,
            timeoutMs = HotspotJoinPlan.REQUEST_TIMEOUT_MS.toInt(),
            onAvailable = { _: Network -> onAvailable(wifi.binder(), null) },
            onUnavailable = { onUnavailable(it) },
            onLost = onLost,
            onLink = onLink,
        )
    }
}
