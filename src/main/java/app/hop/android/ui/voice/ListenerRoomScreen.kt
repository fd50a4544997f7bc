/*
 * Shows the state of a voice room the user joined as a listener and offers the actions each state
 * allows. The caller passes a `VoiceSessionUi` snapshot, and every button calls back into
 * `VoiceRooms` or the screen's callbacks. The `RoomPhase` picks the middle block. `Joining` shows
 * the current step. `Connected` is handed to the private `Connected` composable, which shows who
 * talks, the talk or mic control, pause and the audio route. `Failed` shows the error with a retry
 * countdown driven by the ticking `now`. The bottom button is "Close" once the phase counts as
 * over and "Leave room" otherwise, and both end with `onClose`.
 */
package app.hop.android.ui.voice

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.model.Author
import app.hop.android.ui.components.BackHeader
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.Hairline
import app.hop.android.ui.components.ImpersonationInline
import app.hop.android.ui.components.PrimaryButton
import app.hop.android.ui.components.SecondaryButton
import app.hop.android.ui.screens.rememberNowMs
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space
import app.hop.android.voice.AudioRoute
import app.hop.android.voice.JoinError
import app.hop.android.voice.JoinStep
import app.hop.android.voice.PttState
import app.hop.android.voice.RoomPhase
import app.hop.android.voice.VoicePermissions
import app.hop.android.voice.VoiceRooms
import app.hop.android.voice.VoiceSessionUi
import app.hop.android.voice.retryable
import app.hop.core.protocol.VoiceRoomPayload

/**
 * A room someone else hosts: how the join goes, then what is heard (who talks, the link, the
 * output), the talk button in a push-to-talk room and the microphone for a granted speaker, the way
 * to the source when the host shares it, and leaving. [onRejoin] starts a fresh join sheet, e.g.
 * after a wrong password; [onClose] leaves the screen once the room is over.
 */
@Composable
fun ListenerRoomScreen(
    session: VoiceSessionUi,
    authors: Map<String, Author>,
    rooms: VoiceRooms,
    onBack: () -> Unit,
    onClose: () -> Unit,
    onCompass: () -> Unit,
    onMessageHost: (() -> Unit)?,
    onPartner: (() -> Unit)?,
    onRejoin: () -> Unit,
) {
    val c = Hop.c
    val view = LocalView.current
    val now by rememberNowMs()
    // The permission ask tells `rooms` on every result, so mic state refreshes whether the grant
    // was given or refused.
    val micAsk = rememberPermissionAsk(arrayOf(VoicePermissions.MIC)) { rooms.micPermissionChanged() }
    val phase = session.phase
    // The host key is the part of `roomKey` before the first '/', so "abc/room1" looks up "abc"; a
    // key without '/' is used whole. An author missing from `authors` falls back to the session's
    // own `hostAuthor`, which may be null.
    val host = authors[session.roomKey.substringBefore('/')] ?: session.hostAuthor
    // The screen stays on while connected, so the talk button and the speaker's name stay in view.
    DisposableEffect(phase == RoomPhase.Connected) {
        view.keepScreenOn = phase == RoomPhase.Connected
        ListenerScreenKeepOnDispose(view)
    }
    Column(Modifier.fillMaxSize().background(c.bgBase)) {
        BackHeader(onBack) {
            Text(session.roomName, color = c.inkPrimary, style = Hop.t.titleS, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            Column(Modifier.padding(horizontal = Space.margin, vertical = 8.dp)) {
                // Any null part is dropped before joining, so a room without a language reads
                // "mode · link" with no empty gap.
                Text(listOfNotNull(modeLabel(session.mode), session.language, linkLabel(session.link, session.ssid)).joinToString(" · "),
                    color = c.inkSecondary, style = Hop.t.labelS)
                if (host != null) HostLine(host, session.hostId)
                // The impostor warning wins over the softer name warning; the two never show
                // together.
                if (session.impostor) {
                    ImpersonationInline(modifier = Modifier.padding(top = 4.dp))
                    Text(
                        tr("Nazwa pokoju przypomina partnera „{0}”, ale gospodarz nie ma certyfikatu Appifi.", session.impostorResembles ?: session.roomName),
                        color = c.redText, style = Hop.t.labelS,
                    )
                } else if (session.nameWarning) {
                    Text(tr("Sprawdź gospodarza — nazwa pokoju może wprowadzać w błąd."), color = c.amber, style = Hop.t.labelS)
                }
            }
            Hairline()
            Column(
                Modifier.fillMaxWidth().padding(Space.margin).semantics { liveRegion = LiveRegionMode.Polite },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                when (phase) {
                    is RoomPhase.Joining -> {
                        Text(joiningText(phase, session.ssid), color = c.inkPrimary, style = Hop.t.bodyStrong)
                        if (session.wifiDirectJoin) {
                            Text(tr("Łączenie przez Wi‑Fi Direct może potrwać do minuty. Nie zamykaj ekranu."), color = c.inkSecondary, style = Hop.t.bodyS)
                        }
                    }
                    RoomPhase.Connected -> Connected(session, rooms, now, micAsk)
                    is RoomPhase.Reconnecting -> Text(tr("Łączę ponownie…"), color = c.amber, style = Hop.t.bodyStrong)
                    is RoomPhase.Failed -> {
                        // The remaining wait is `retryAfterMs` minus the time since the failure,
                        // clamped at zero. For example, `retryAfterMs` 5000, `at` 10000 and `now`
                        // 12000 give 3000 ms, and since `now` ticks, the figure counts down to 0.
                        Text(
                            joinErrorText(phase.error, session.ssid, session.maxParticipants,
                                (phase.retryAfterMs - (now - phase.at)).coerceAtLeast(0L), phase.attemptsLeft),
                            color = c.inkPrimary, style = Hop.t.body,
                        )
                        Spacer(Modifier.height(12.dp))
                        when {
                            // Branch order matters: password and lock errors always lead to a new
                            // join sheet, even if they are also retryable. Other retryable errors
                            // get a plain retry, and non-retryable ones get no button at all.
                            phase.error == JoinError.PASSWORD || phase.error == JoinError.LOCKED ->
                                PrimaryButton(tr("Wpisz hasło"), onRejoin, Modifier.fillMaxWidth())
                            phase.error.retryable -> PrimaryButton(tr("Spróbuj ponownie"), { rooms.retry() }, Modifier.fillMaxWidth())
                        }
                    }
                    RoomPhase.Lost -> Text(tr("Połączenie zerwane — nie słyszysz."), color = c.amber, style = Hop.t.bodyStrong)
                    RoomPhase.ClosedByHost -> Text(tr("Pokój zamknięty przez gospodarza."), color = c.inkPrimary, style = Hop.t.bodyStrong)
                    is RoomPhase.Kicked -> Text(
                        if (phase.banned) tr("Gospodarz zablokował Cię w tym pokoju.") else tr("Usunięto Cię z pokoju."),
                        color = c.inkPrimary, style = Hop.t.bodyStrong,
                    )
                    RoomPhase.Left -> Text(tr("Opuściłeś pokój."), color = c.inkSecondary, style = Hop.t.body)
                }
                // The notice shows under every phase, not just while connected.
                session.notice?.let { Text(it, Modifier.padding(top = 8.dp), color = c.inkSecondary, style = Hop.t.bodyS) }
            }
            if (session.sharesLocation) {
                Hairline()
                Row(Modifier.padding(horizontal = Space.margin, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Glyph(G.COMPASS, c.amber, size = 20.dp)
                    Spacer(Modifier.width(12.dp))
                    when {
                        // The compass link appears only once a source position exists; a withdrawn
                        // source is checked next, and otherwise the screen waits.
                        session.source != null -> Tap48(onCompass) { Text(tr("Pokaż kierunek do gospodarza"), color = c.blue, style = Hop.t.bodyStrong) }
                        session.sourceWithdrawn -> Text(tr("Gospodarz przestał pokazywać kierunek."), color = c.inkSecondary, style = Hop.t.body)
                        else -> Text(tr("Czekam na pozycję gospodarza…"), color = c.inkSecondary, style = Hop.t.body)
                    }
                }
            }
            Hairline()
            BatteryLine(session.battery, hosting = false, Modifier.padding(horizontal = Space.margin, vertical = 8.dp))
            SoundRows(rooms)
            Hairline()
            Column(Modifier.padding(Space.margin), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                onMessageHost?.let { SecondaryButton(tr("Napisz do gospodarza"), it, Modifier.fillMaxWidth()) }
                onPartner?.let { SecondaryButton(tr("Karta partnera"), it, Modifier.fillMaxWidth(), icon = G.PARTNER) }
                // These five phases end the room for this user. Joining, Connected and
                // Reconnecting keep the "Leave" button.
                val over = phase == RoomPhase.Lost || phase == RoomPhase.ClosedByHost || phase is RoomPhase.Kicked ||
                    phase is RoomPhase.Failed || phase == RoomPhase.Left
                if (over) {
                    // `dismiss` runs before `onClose`, so the room state is settled before the
                    // screen goes away.
                    PrimaryButton(tr("Zamknij"), { rooms.dismiss(); onClose() }, Modifier.fillMaxWidth())
                } else {
                    // Leaving tells `rooms` first and then closes the screen, in the same order as
                    // closing.
                    SecondaryButton(tr("Opuść pokój"), { rooms.leave(); onClose() }, Modifier.fillMaxWidth(), textColor = c.redText)
                }
            }
        }
    }
}

/** The connected room: who talks, the link, the talk button or microphone, pause and the output. */
@Composable
private fun Connected(session: VoiceSessionUi, rooms: VoiceRooms, now: Long, micAsk: PermissionAsk) {
    val c = Hop.c
    // No flowing audio always reads as silence, even if a talker is still recorded. A talker with
    // a null name shows the label with an empty name.
    val talking = when {
        !session.audioFlowing -> tr("Cisza")
        session.talkingIsHost -> tr("Mówi gospodarz")
        else -> tr("Mówi: {0}", session.talkingName.orEmpty())
    }
    // Cyan marks live audio; silence falls back to secondary ink.
    Text(talking, color = if (session.audioFlowing) c.cyan else c.inkSecondary, style = Hop.t.bodyStrong)
    QualityRow(session.quality, session.latencyMs)
    Spacer(Modifier.height(Space.s16))
    // A push-to-talk room shows the talk button to everyone. In other modes only a granted speaker
    // gets the mic toggle, and plain listeners get no mic control at all.
    if (session.mode == VoiceRoomPayload.MODE_PTT) {
        PttButton(
            state = session.ptt,
            startedAtMs = session.talkStartedAtMs,
            maxTalkMs = session.maxTalkMs,
            speaker = session.floorHolderName,
            windowMs = now,
            ring = session.micLevel,
            onDown = { rooms.ptt(true) },
            onUp = { rooms.ptt(false) },
            onAllowMic = micAsk.launch,
            allowLabel = micAsk.label,
        )
        // The level meter appears only while this user holds the floor.
        if (session.ptt == PttState.TALKING) MicLevelMeter(session.micLevel, Modifier.padding(top = 8.dp))
    } else if (session.speaker) {
        MicToggle(
            state = session.mic,
            ring = session.micLevel,
            size = 140.dp,
            onToggle = { rooms.setMicLive(session.mic != app.hop.android.voice.MicState.LIVE) },
            onAllow = micAsk.launch,
            allowLabel = micAsk.label,
        )
    }
    Spacer(Modifier.height(Space.s16))
    val paused = session.paused
    // A null pause reason means audio is playing; any reason means paused and offers resume.
    if (paused == null) {
        SecondaryButton(tr("Wstrzymaj"), { rooms.pause() }, icon = G.PAUSE)
    } else {
        Text(pauseText(paused), color = c.inkSecondary, style = Hop.t.bodyS)
        PrimaryButton(tr("Wznów"), { rooms.resume() })
    }
    Text(
        when (session.route) {
            AudioRoute.SPEAKER -> tr("Dźwięk: głośnik")
            AudioRoute.WIRED -> tr("Dźwięk: słuchawki")
            // An unnamed Bluetooth device falls back to the untranslated word "Bluetooth". The
            // OTHER route uses a translated fallback instead.
            AudioRoute.BLUETOOTH -> tr("Dźwięk: {0}", session.routeName ?: "Bluetooth")
            AudioRoute.OTHER -> tr("Dźwięk: {0}", session.routeName ?: tr("inne wyjście"))
        },
        Modifier.padding(top = 8.dp), color = c.inkSecondary, style = Hop.t.labelS,
    )
}

/**
 * Maps each pause reason to the line shown above the resume button.
 */
private fun pauseText(reason: app.hop.android.voice.PauseReason): String = when (reason) {
    app.hop.android.voice.PauseReason.MANUAL -> tr("Wstrzymano.")
    app.hop.android.voice.PauseReason.CALL -> tr("Wstrzymano na czas rozmowy telefonicznej.")
    app.hop.android.voice.PauseReason.FOCUS -> tr("Inna aplikacja gra dźwięk.")
    app.hop.android.voice.PauseReason.HEADPHONES -> tr("Słuchawki odłączone.")
}

/**
 * The attempt number appears only from the second try on, so a first try reads without "(attempt
 * 1)". A null SSID leaves the name empty.
 */
private fun joiningText(p: RoomPhase.Joining, ssid: String?): String = when (p.step) {
    JoinStep.WIFI -> if (p.attempt > 1) tr("Łączę z Wi‑Fi pokoju {0}… (próba {1})", ssid.orEmpty(), p.attempt)
        else tr("Łączę z Wi‑Fi pokoju {0}…", ssid.orEmpty())
    JoinStep.HOST -> tr("Łączę z gospodarzem…")
    JoinStep.PASSWORD -> tr("Sprawdzam hasło…")
    JoinStep.AUDIO -> tr("Włączam dźwięk…")
}
