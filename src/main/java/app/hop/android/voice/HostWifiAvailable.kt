/*
 * Handles the host's Wi‑Fi becoming usable for the current room. Stale calls return early, and the
 * first success of an attempt is recorded once. The host address, or else the gateway, is logged.
 * Then the binder is stored, the state machine advanced and the phase published, and signalling is
 * started if it is absent.
 */
package app.hop.android.voice

import app.hop.android.voice.net.SocketBinder
import app.hop.android.voice.wifi.JoinMethod
import app.hop.android.voice.wifi.RoomWifiJoin
import app.hop.android.voice.wifi.VoiceWifiDiag

import java.net.InetAddress

import kotlin.jvm.internal.Ref

internal suspend fun hostWifiAvailable(
    rooms: VoiceRooms,
    joined: VoiceRooms.Joined,
    wifi: RoomWifiJoin,
    connected: Ref.BooleanRef,
    method: JoinMethod,
    askedAt: Long,
    host: InetAddress?,
    binder: SocketBinder,
) {
    // Spóźnione wezwanie dla pokoju lub sieci, których już nie używamy, pomijamy.
    if (rooms.joined !== joined || joined.wifi !== wifi) return
    // The flag is shared across calls, so diagnostics for this attempt are reported only on the
    // first availability.
    if (!connected.element) {
        connected.element = true
        VoiceWifiDiag.attemptEnded(
            VoiceWifiDiag.Attempt(method.toString(), "connected", rooms.now() - askedAt),
        )
        VoiceWifiDiag.joinFinished("connected", rooms.now())
        rooms.hooks.log(
            "pokój: Wi‑Fi połączone ($method, ${VoiceWifiDiag.seconds(rooms.now() - askedAt)})",
        )
    }
    (host ?: wifi.gateway())?.let {
        it.hostAddress?.let { addr ->
            VoiceWifiDiag.hostAddress(addr)
            rooms.hooks.log("pokój: gospodarz pod $addr")
        }
    }
    joined.binder = binder
    joined.machine.networkReady(rooms.now())
    rooms.publishPhase(joined)
    // Łączymy sygnalizację tylko, gdy jeszcze nie ma połączenia.
    if (joined.conn == null) rooms.connect(joined)
}
