package app.hop.android.voice

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import app.hop.android.voice.audio.AudioSession
import app.hop.android.voice.audio.VoicePlayout
import app.hop.android.voice.net.SocketBinder
import app.hop.android.voice.net.VoiceParticipant
import app.hop.android.voice.wifi.HotspotJoinAttempts
import app.hop.android.voice.wifi.HotspotJoinPlan
import app.hop.android.voice.wifi.HotspotPermission
import app.hop.android.voice.wifi.HotspotSecurity
import app.hop.android.voice.wifi.JoinMethod
import app.hop.android.voice.wifi.LocalAddresses
import app.hop.android.voice.wifi.RoomNsd
import app.hop.android.voice.wifi.RoomP2pJoin
import app.hop.android.voice.wifi.wifiDirectAvailable
import app.hop.android.voice.wifi.RoomWifiJoin
import app.hop.android.voice.wifi.VoiceWifiDiag
import app.hop.android.voice.wifi.WifiDirectPlan
import app.hop.core.crypto.CryptoProvider
import app.hop.core.protocol.VoiceRoomPayload
import app.hop.core.voice.JoinFailure
import app.hop.core.voice.RoomCheck
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The voice-room engine: joins a room from its announcement, brings up the host's Wi-Fi, dials
 * the host and keeps the session state the UI observes.
 */
class VoiceRooms(app: Application, internal val hooks: Hooks) {
    internal val context: Context = app
    private val crypto: CryptoProvider = CryptoProvider.default()
    /**
     * With a SupervisorJob, one failing launched callback does not cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    internal var joined: Joined? = null

    private val _session = MutableStateFlow<VoiceSessionUi?>(null)

    private val wrongPasswords = WrongPasswordTries()

    // ─── failJoin ──────────────────────────────────────────────────────────────

    /** Show failed without joining. */
    private fun failJoin(badge: RoomItem?, packet: ByteArray, error: JoinError) {
        // The room details fall back to the packet only when checkRoom accepts it. The badge's
        // name wins, and an empty name is the last resort.
        val announcement = (checkRoom(packet) as? RoomCheck.Valid)?.announcement
        val p = announcement?.payload
        _session.value = VoiceSessionUi(
            false,
            badge?.name ?: p?.name ?: "",
            p?.mode ?: 0,
            p?.language,
            badge?.key ?: "",
            badge?.host,
            phase = RoomPhase.Failed(error, 0L, now()),
        )
    }

    /**
     * The failed phase is published before cleanup, so the UI sees the error even if cleanup
     * clears the join.
     */
    internal fun failJoined(j: Joined, error: JoinError) {
        j.machine.failed(error, now())
        publishPhase(j)
        cleanupJoined(j)
    }

    /**
     * Join the host's room Wi-Fi: check the hotspot block, Wi-Fi and permission, then walk the
     * join plan for the host's SSID and security.
     */
    private suspend fun joinHostWifi(j: Joined) {
        val hs = j.ann.payload.hotspot
        if (hs == null) {
            failJoined(j, JoinError.HOTSPOT_QR)
            return
        }
        if (!LocalAddresses.wifiEnabled(context)) {
            failJoined(j, JoinError.WIFI_OFF)
            return
        }
        // Android 13+ needs NEARBY_WIFI_DEVICES to join the host's network
        if (Build.VERSION.SDK_INT >= 33 &&
            context.checkSelfPermission(android.Manifest.permission.NEARBY_WIFI_DEVICES) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            failJoined(j, JoinError.NEARBY_WIFI_PERMISSION)
            return
        }
        val rw = RoomWifiJoin(context)
        j.wifi = rw
        val saeHere = rw.saeSupported
        val methods = HotspotJoinPlan.methods(hs.security, hs.ssid, saeHere, p2pJoinAllowed())
        val attempts = HotspotJoinAttempts(methods)
        VoiceWifiDiag.joinStarted(
            VoiceWifiDiag.Join(
                ssid = hs.ssid,
                security = hs.security,
                saeSupported = saeHere,
                bands = rw.bands(),
                tStartMs = now(),
                plan = methods.joinToString(", "),
            ),
        )
        hooks.log(
            "pokój: dołączam do Wi‑Fi „${hs.ssid}” (gospodarz ${HotspotSecurity.label(hs.security)}, " +
                "SAE tutaj: ${if (saeHere) "tak" else "nie"}, ${rw.bands()}, " +
                "plan: ${methods.joinToString(", ")})",
        )
        requestHostWifi(j, rw, hs, attempts)
    }

    /**
     * Wi-Fi Direct joining is offered to the plan only when Wi-Fi Direct is available and the
     * hotspot permission is granted.
     */
    private fun p2pJoinAllowed(): Boolean =
        wifiDirectAvailable(context) && HotspotPermission.granted(context)

    /**
     * One attempt of the join plan: asks for the network of the current method and wires its
     * availability, loss and link callbacks.
     */
    internal suspend fun requestHostWifi(
        j: Joined,
        rw: RoomWifiJoin,
        hs: VoiceRoomPayload.Hotspot,
        attempts: HotspotJoinAttempts<JoinMethod>,
    ) {
        val method = attempts.current
        val startedAt = now()
        var available = false
        j.machine.wifiAttempt(attempts.attempt, startedAt)
        publishPhase(j)
        // The keep-waiting hint is on only for the P2p method and off again for every other
        // attempt.
        update { it.copy(wifiKeepWaiting = method == JoinMethod.P2p) }
        hooks.log("pokój: Wi‑Fi próba ${attempts.attempt}/${attempts.total}: $method")
        // The first network grant of this attempt dials the host
        val onAvailable: (SocketBinder, InetAddress?) -> Job = { binder, address ->
            scope.launch {
                // Callbacks can outlive their join, so a grant for a replaced or cleared join is
                // dropped. Only the first grant of this attempt sets the binder and dials; later
                // grants are ignored.
                if (joined !== j || available) return@launch
                available = true
                j.binder = binder
                hooks.log("pokój: Wi‑Fi $method gotowe po ${now() - startedAt} ms, adres ${address?.hostAddress}")
                connect(j)
            }
        }
        // No network for this method: move on to the next one of the plan, or give up
        val onUnavailable: (Boolean) -> Job = { timedOut ->
            scope.launch {
                // A stale join's timeout must not advance the plan of a newer join.
                if (joined !== j) return@launch
                hooks.log(
                    "pokój: Wi‑Fi $method niedostępne po ${now() - startedAt} ms" +
                        if (timedOut) " (limit czasu)" else "",
                )
                // Every attempt of the plan shares the same attempts object. When next() reports
                // no method left, the join fails with HOST_UNREACHABLE.
                if (attempts.next()) {
                    requestHostWifi(j, rw, hs, attempts)
                } else {
                    failJoined(j, JoinError.HOST_UNREACHABLE)
                }
            }
        }
        val onLost: () -> Unit = {
            scope.launch {
                // A lost network goes through onConnectFailed with no reason, so it counts as
                // HOST_UNREACHABLE. During Reconnecting it is ignored only if that error is
                // retryable.
                if (joined === j) onConnectFailed(j, null, 0L)
            }
        }
        val onLink: (String) -> Unit = { text ->
            VoiceWifiDiag.link(text)
            hooks.log("pokój: łącze Wi‑Fi $text")
        }
        // The network request and its callbacks are always registered on the main dispatcher,
        // whichever context called this.
        withContext(Dispatchers.Main) {
            when (method) {
                JoinMethod.P2p -> {
                    val p2p = RoomP2pJoin(context)
                    j.p2p = p2p
                    p2p.join(hs, onAvailable, onUnavailable, onLost, onLink)
                }
                else -> rw.request(method, hs, onAvailable, onUnavailable, onLost, onLink)
            }
        }
    }

    /** Room host candidates for this announcement. */
    private fun targets(j: Joined): List<InetSocketAddress> = buildList {
        val hs = j.ann.payload // the room's listed addresses
        // Without a port there is nothing to dial. The return leaves targets() with an empty list,
        // not just the builder.
        val port = hs.port ?: return emptyList()
        addAll(hs.addresses.map { InetSocketAddress(InetAddress.getByAddress(it), port) })
        // The gateway of the joined network is added last, unless it is already listed.
        val gw = j.p2p?.gateway() ?: j.wifi?.gateway()
            ?: (if (WifiDirectPlan.isWifiDirectSsid(j.ann.payload.hotspot?.ssid) && j.wifi != null) {
                "192.168.49.1"
            } else {
                null
            })?.let(InetAddress::getByName)
        if (gw != null) {
            // A gateway that is already among the listed addresses is not added twice.
            InetSocketAddress(gw, port).takeIf { it !in this }?.let { add(it) }
        }
    }

    /** Dial the host's addresses or its mDNS service and start the key exchange. */
    internal suspend fun connect(j: Joined) {
        // A missing identity or public card fails the join the same way as an unreachable host.
        val keys = hooks.identity() ?: return failJoined(j, JoinError.HOST_UNREACHABLE)
        val card = hooks.publicCard() ?: return failJoined(j, JoinError.HOST_UNREACHABLE)
        val targets = targets(j)
        // The mDNS service name is only resolved when the room's Wi-Fi wasn't joined.
        val instance = j.ann.payload.serviceName.takeIf { j.wifi == null }
        // No address and no service name to resolve: fail at once instead of starting a
        // participant.
        if (targets.isEmpty() && instance == null) return onConnectFailed(j, null, 0L)
        val p = VoiceParticipant(
            crypto, keys, card,
            j.ann.hostKey,
            j.ann.payload.roomId,
            j.password,
            targets,
            j.binder,
            ParticipantListener(j),
            resolveInstance = instance?.let { { RoomNsd(context).resolve(it, 4000L) } },
        )
        j.conn = p
        p.start()
    }

    /**
     * A failed dial: a retryable error while reconnecting is ignored, a wrong password or a
     * lockout keeps its retry data on the failed phase, anything else fails the join.
     */
    internal suspend fun onConnectFailed(j: Joined, reason: JoinFailure?, retryAfterMs: Long) {
        // The connection is cleared first, so even an ignored retryable failure leaves no stale
        // participant.
        j.conn = null
        val error = reason?.let { toJoinError(it) } ?: JoinError.HOST_UNREACHABLE
        val cur = j.machine.phase
        if (cur is RoomPhase.Reconnecting && error.retryable) return
        if (reason != JoinFailure.WRONG_PASSWORD && reason != JoinFailure.LOCKED) return failJoined(j, error)
        // Only a wrong password counts toward the tries. A lockout keeps its retryAfterMs but
        // passes no tries.
        val tries = if (reason == JoinFailure.WRONG_PASSWORD) {
            wrongPasswords.failed(now())
        } else {
            null
        }
        j.machine.failed(error, now(), retryAfterMs, tries)
        publishPhase(j)
        cleanupJoined(j)
    }

    internal fun startListening(j: Joined) {
        // A second call only flushes the existing playout and never acquires a second audio
        // session.
        if (j.playout != null) {
            j.playout?.flush()
            return
        }
        val asr = j.ann.payload.mode == 1

        // A pause reported by the audio session pauses the room; route changes are logged.
        val audio = AudioSession(
            context, asr,
            { reason -> scope.launch { onPause(j, reason) } },
            { old, new -> scope.launch { hooks.log("pokój: audio $old → $new") } },
        )
        // The audio is acquired before the playout is created, because the playout takes its usage
        // from it.
        audio.acquire()
        j.audio = audio
        val out = VoicePlayout(audio.usage)
        out.start()
        j.playout = out
    }

    /**
     * Mute or unmute the playout for the pause [paused] and store it in the session. A null
     * [paused] keeps the current pause, except a call pause, which it clears.
     */
    internal fun onPause(j: Joined, paused: PauseReason?) {
        val cur = _session.value?.paused
        val reason = when {
            // A null pause clears a call pause but keeps any other current pause.
            paused == null && cur == PauseReason.CALL -> null
            paused == null -> cur
            else -> paused
        }
        val out = j.playout
        if (out != null) out.setMuted(reason != null)
        // The playout is flushed only when a pause ends, not when it starts or changes reason.
        if (reason == null && cur != null) j.playout?.flush()
        update { it.copy(paused = reason) }
        hooks.service(started = true)
    }

    /** Re-acquire the audio, unmute the playout and clear the pause. */
    fun resume(): Job = scope.launch {
        // Without a current join, resume does nothing.
        val j = joined ?: return@launch
        j.audio?.acquire()
        j.playout?.flush()
        j.playout?.setMuted(false)
        update { it.copy(paused = null) }
        hooks.service(started = true)
    }

}
