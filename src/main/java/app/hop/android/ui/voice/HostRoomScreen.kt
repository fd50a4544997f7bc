/*
 * Renders the host's running room from a VoiceSessionUi snapshot and turns each control into a
 * call on VoiceRooms. The screen keeps little state of its own: the close confirmation, the
 * password editor and the per-row menus. System back and the header arrow both call onLeave, so
 * the room keeps running. Closing takes two steps and calls rooms.closeRoom before onBack. The
 * talk area is a push-to-talk button or a microphone toggle, depending on session.mode. Microphone
 * and location permission requests come from rememberPermissionAsk and report their outcome back
 * into rooms.
 */
package app.hop.android.ui.voice

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.model.Author
import app.hop.android.ui.components.BackHeader
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.Hairline
import app.hop.android.ui.components.HopToggle
import app.hop.android.ui.components.IconTap
import app.hop.android.ui.components.PrimaryButton
import app.hop.android.ui.components.SecondaryButton
import app.hop.android.ui.components.TextAction
import app.hop.android.ui.screens.Field
import app.hop.android.ui.screens.LOCATION_PERMISSIONS
import app.hop.android.ui.screens.rememberNowMs
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space
import app.hop.android.voice.MicState
import app.hop.android.voice.ParticipantUi
import app.hop.android.voice.PttFace
import app.hop.android.voice.RoomDrafts
import app.hop.android.voice.SessionBars
import app.hop.android.voice.VoicePermissions
import app.hop.android.voice.VoiceRooms
import app.hop.android.voice.VoiceSessionUi
import app.hop.core.protocol.VoiceRoomPayload
import app.hop.core.voice.RoomPassword

/**
 * The host's own room: the microphone (or the talk button in a push-to-talk room), the room's
 * network and password, location sharing, the people in the room and closing it. Leaving the
 * screen keeps the room running ([onLeave]); [onBack] only pops, after the room was closed.
 */
@Composable
fun HostRoomScreen(
    session: VoiceSessionUi,
    authors: Map<String, Author>,
    rooms: VoiceRooms,
    onLeave: () -> Unit,
    onBack: () -> Unit,
    onShowQr: () -> Unit,
) {
    val c = Hop.c
    val context = LocalContext.current
    // The current time from rememberNowMs. It goes to the talk button as windowMs and is
    // subtracted from the location timestamps to get their ages.
    val now by rememberNowMs()
    // Whatever the answer, rooms is told that the microphone permission may have changed.
    val micAsk = rememberPermissionAsk(arrayOf(VoicePermissions.MIC)) { rooms.micPermissionChanged() }
    // Location sharing is switched on only when the grant succeeds; a denial leaves it as it was.
    val locationAsk = rememberPermissionAsk(LOCATION_PERMISSIONS) { granted -> if (granted) rooms.setHostLocation(true) }
    var confirmClose by remember { mutableStateOf(false) }
    // System back leaves the screen without closing the room, exactly like the header arrow.
    BackHandler(onBack = onLeave)
    Column(Modifier.fillMaxSize().background(c.bgBase)) {
        BackHeader(onLeave, trailing = { IconTap(G.QR, tr("Kod pokoju"), onShowQr) }) {
            Text(session.roomName, color = c.inkPrimary, style = Hop.t.titleS, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            Row(Modifier.padding(horizontal = Space.margin, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                RoomIcon(session.mode, active = true)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(SessionBars.hostTitle(session), color = c.inkPrimary, style = Hop.t.bodyStrong)
                    Text(
                        listOfNotNull(modeLabel(session.mode), session.language, linkLabel(session.link, session.ssid)).joinToString(" · "),
                        color = c.inkSecondary, style = Hop.t.labelS,
                    )
                }
            }
            // Shown while the hotspot is stopped. While a restart is running, the restart action
            // is replaced by a progress line, so it cannot be tapped again.
            if (session.hotspotStopped) {
                AmberBand(Modifier.padding(horizontal = Space.margin, vertical = 4.dp)) {
                    Column {
                        Text(tr("Android wyłączył sieć Wi‑Fi pokoju — nikt nie może się połączyć."), color = c.inkPrimary, style = Hop.t.body)
                        if (session.hotspotRestarting) Text(tr("Uruchamiam sieć ponownie…"), color = c.inkSecondary, style = Hop.t.bodyS)
                        else TextAction(tr("Uruchom sieć ponownie"), { rooms.restartHotspot() })
                    }
                }
            }
            // No action is offered here; the text tells the host to reopen the room with a new
            // password.
            if (session.passwordExhausted) {
                AmberBand(Modifier.padding(horizontal = Space.margin, vertical = 4.dp)) {
                    Text(tr("Za dużo błędnych haseł — pokój nie wpuszcza już nikogo nowego. Otwórz go ponownie z nowym hasłem."), color = c.inkPrimary, style = Hop.t.body)
                }
            }
            Spacer(Modifier.height(Space.s16))
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                if (session.mode == VoiceRoomPayload.MODE_PTT) {
                    // A holder of 0 is treated as the host's own hold, and only then does the
                    // button get floorSinceMs as its start time. Null or any other holder gives no
                    // start time.
                    val holder = session.floorHolder
                    PttButton(
                        state = PttFace.hostState(session),
                        startedAtMs = if (holder == 0) session.floorSinceMs else null,
                        maxTalkMs = session.maxTalkMs,
                        speaker = session.floorHolderName,
                        windowMs = now,
                        ring = session.micLevel,
                        onDown = { rooms.hostTalk(true) },
                        onUp = { rooms.hostTalk(false) },
                        onAllowMic = micAsk.launch,
                        allowLabel = micAsk.label,
                    )
                    // Someone else holds the floor: the host may take it back.
                    if (holder != null && holder != 0) {
                        TextAction(tr("Przerwij: {0}", session.floorHolderName.orEmpty()), { rooms.interruptFloor() })
                    }
                } else {
                    // Any state other than LIVE asks to go live, and LIVE asks to stop.
                    MicToggle(
                        state = session.mic,
                        ring = session.micLevel,
                        size = 160.dp,
                        onToggle = { rooms.setMicLive(session.mic != MicState.LIVE) },
                        onAllow = micAsk.launch,
                        allowLabel = micAsk.label,
                    )
                }
                // The level meter and the silence warning appear only while the microphone is
                // LIVE, in either mode.
                if (session.mic == MicState.LIVE) {
                    Spacer(Modifier.height(8.dp))
                    MicLevelMeter(session.micLevel, Modifier.padding(horizontal = Space.margin))
                    if (session.micSilent) {
                        Text(tr("Mikrofon nic nie słyszy. Sprawdź, czy nic go nie zasłania."), color = c.amber, style = Hop.t.bodyS)
                    }
                }
            }
            Spacer(Modifier.height(Space.s16))
            BatteryLine(session.battery, hosting = true, Modifier.padding(horizontal = Space.margin))
            Hairline(Modifier.padding(top = 12.dp))
            LocationRow(session, now, locationAsk) { rooms.setHostLocation(it) }
            // The password row is shown only for protected rooms.
            if (session.passwordProtected) PasswordRow(rooms)
            Hairline()
            // Shows the listener count against maxParticipants, as the session reports them.
            VoiceSectionHead(tr("W pokoju ({0}/{1})", session.listeners, session.maxParticipants))
            if (session.participants.isEmpty()) {
                Text(
                    tr("Nikt jeszcze nie dołączył. Pokaż kod QR albo poczekaj, aż pokój zobaczą w pobliżu."),
                    Modifier.padding(horizontal = Space.margin), color = c.inkSecondary, style = Hop.t.body,
                )
            }
            // An Author from the authors map, looked up by p.key, takes precedence over the one
            // carried in the participant.
            session.participants.forEach { p -> ParticipantRow(p, authors[p.key] ?: p.author, session.mode, rooms) }
            Hairline(Modifier.padding(top = 8.dp))
            VoiceSectionHead(tr("Kod pokoju"))
            Row(Modifier.padding(horizontal = Space.margin), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The print and share actions need qrLink; until the session has one, only a
                // not-ready line is shown.
                val link = session.qrLink
                if (link != null) {
                    // The poster's subtitle is mode and language only; the network label used in
                    // the header is left out.
                    val poster = RoomPoster.Content(
                        session.roomName,
                        listOfNotNull(modeLabel(session.mode), session.language).joinToString(" · "),
                        link, session.hostAuthor?.name.orEmpty(), session.hostId, session.passwordProtected,
                    )
                    SecondaryButton(tr("Drukuj"), { RoomPoster.print(context, poster) }, icon = G.PRINT)
                    SecondaryButton(tr("Udostępnij"), { RoomPoster.share(context, poster) }, icon = G.SHARE)
                } else {
                    Text(tr("Kod pokoju jeszcze nie jest gotowy."), color = c.inkSecondary, style = Hop.t.body)
                }
            }
            Hairline(Modifier.padding(top = 12.dp))
            SoundRows(rooms)
            Hairline()
            Column(Modifier.padding(Space.margin)) {
                // The first tap only swaps the button for a question. The second closes the room
                // in rooms and then pops with onBack. Cancel returns to the single button.
                if (!confirmClose) {
                    SecondaryButton(tr("Zamknij pokój"), { confirmClose = true }, Modifier.fillMaxWidth(), textColor = c.redText)
                } else {
                    Text(tr("Zamknąć pokój? Wszyscy przestaną słyszeć."), color = c.inkPrimary, style = Hop.t.bodyStrong)
                    Spacer(Modifier.height(8.dp))
                    PrimaryButton(tr("Zamknij"), { rooms.closeRoom(); onBack() }, Modifier.fillMaxWidth())
                    TextAction(tr("Anuluj"), { confirmClose = false })
                }
            }
        }
    }
}

/** Sharing the host's position: on/off, then searching, accuracy, or what is missing. */
@Composable
private fun LocationRow(session: VoiceSessionUi, now: Long, ask: PermissionAsk, onChange: (Boolean) -> Unit) {
    // The order of the branches matters. A missing permission wins over searching, and a send age
    // is shown only while sharing is on. When it is off, a withdrawal time gives the "off for"
    // line; otherwise there is no line.
    val c = Hop.c
    val loc = session.location
    Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = Space.margin), verticalAlignment = Alignment.CenterVertically) {
        Glyph(G.COMPASS, c.inkSecondary, size = 20.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(tr("Pokazuj kierunek do mnie"), color = c.inkPrimary, style = Hop.t.body)
            val line = when {
                loc.noPermission -> tr("Brak dostępu do lokalizacji.")
                loc.searching -> tr("Szukam pozycji…")
                // For example, accuracyM 12 with a send 30 s before now gives the accuracy part
                // and the age part joined by " · ". A null accuracy leaves only the age.
                loc.on && loc.sentAtMs != null ->
                    listOfNotNull(loc.accuracyM?.let { tr("±{0} m", it) }, tr("wysłano {0} temu", ageSpoken(now - loc.sentAtMs))).joinToString(" · ")
                loc.withdrawnAtMs != null -> tr("Wyłączone {0} temu", ageSpoken(now - loc.withdrawnAtMs))
                else -> null
            }
            line?.let { Text(it, color = if (loc.noPermission) c.amber else c.inkSecondary, style = Hop.t.labelS) }
            // The permission action appears only while permission is missing, using the ask's own
            // label and launcher.
            if (loc.noPermission) TextAction(ask.label, ask.launch)
        }
        HopToggle(loc.on, onChange, tr("Pokazuj kierunek do mnie"))
    }
}

/** The room password: shown, and replaced for joins from now on. */
@Composable
private fun PasswordRow(rooms: VoiceRooms) {
    val c = Hop.c
    // Both values are local to this row. text is cleared each time editing opens, so an earlier
    // entry is not reused.
    var editing by remember { mutableStateOf(false) }
    var text by remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().padding(horizontal = Space.margin, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Glyph(G.LOCK, c.inkSecondary, size = 20.dp)
            Spacer(Modifier.width(12.dp))
            // The current password is read from rooms on every recomposition; null shows as an
            // empty value.
            Text(tr("Hasło: {0}", rooms.hostPasswordText().orEmpty()), Modifier.weight(1f), color = c.inkPrimary, style = Hop.t.body)
            if (!editing) TextAction(tr("Zmień"), { editing = true; text = "" })
        }
        if (editing) {
            Field(tr("Nowe hasło"), text, RoomPassword.MAX_LENGTH) { text = it }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Save is enabled once the trimmed text reaches PASSWORD_MIN characters, while
                // changePassword receives the text as typed. Saving or cancelling closes the
                // editor.
                PrimaryButton(tr("Zapisz"), { rooms.changePassword(text); editing = false }, enabled = text.trim().length >= RoomDrafts.PASSWORD_MIN)
                TextAction(tr("Anuluj"), { editing = false })
            }
            Text(tr("Osoby w pokoju zostają. Nowe hasło obowiązuje przy następnym dołączeniu."), color = c.inkSecondary, style = Hop.t.labelS)
        }
    }
}

/** One person in the room with what the host may do to them. */
@Composable
private fun ParticipantRow(p: ParticipantUi, author: Author, mode: Int, rooms: VoiceRooms) {
    val c = Hop.c
    // Remembered by position in the caller's forEach, not by participant, so an open menu stays
    // with its slot if the list changes order.
    var menu by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(horizontal = Space.margin, vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Glyph(if (p.talking) G.MIC else G.HEADPHONES, if (p.talking) c.cyan else c.inkSecondary, size = 18.dp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(author.shown, color = c.inkPrimary, style = Hop.t.bodyStrong, maxLines = 1, overflow = TextOverflow.Ellipsis)
                val tags = listOfNotNull(
                    if (p.speaker) tr("mówca") else null,
                    if (p.floorRevoked) tr("bez głosu") else null,
                    author.unverifiedLine,
                )
                if (tags.isNotEmpty()) Text(tags.joinToString(" · "), color = c.inkSecondary, style = Hop.t.labelS)
            }
            IconTap(G.MORE, tr("Więcej"), { menu = !menu }, tint = c.inkSecondary)
        }
        if (menu) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                if (mode == VoiceRoomPayload.MODE_PTT) {
                    // p.floorRevoked is passed as the new allowed value: a revoked participant
                    // gets the floor back, and an allowed one has it taken away.
                    TextAction(if (p.floorRevoked) tr("Oddaj głos") else tr("Odbierz głos"), { rooms.setFloorAllowed(p.index, p.floorRevoked) })
                } else {
                    // Flips the participant's speaker flag.
                    TextAction(if (p.speaker) tr("Odbierz mikrofon") else tr("Daj mikrofon"), { rooms.setSpeaker(p.index, !p.speaker) })
                }
                // kick's second argument tells removal (false) from blocking (true). Both actions
                // close the menu.
                TextAction(tr("Usuń"), { rooms.kick(p.index, false); menu = false }, color = c.redText)
                TextAction(tr("Zablokuj"), { rooms.kick(p.index, true); menu = false }, color = c.redText)
            }
        }
    }
}

/** Output volume and the join/leave tones, for hosts and listeners alike. */
@Composable
internal fun SoundRows(rooms: VoiceRooms) {
    val c = Hop.c
    // Volume and tones are read from rooms once, when the rows first compose. They are then kept
    // locally and written back on every change, so the controls update at once and rooms receives
    // every slider step.
    var volume by remember { mutableFloatStateOf(rooms.volume()) }
    var earcons by remember { mutableStateOf(rooms.earcons) }
    Column(Modifier.padding(horizontal = Space.margin, vertical = 8.dp)) {
        Text(tr("Głośność"), color = c.inkPrimary, style = Hop.t.body)
        Slider(volume, { volume = it; rooms.setVolume(it) })
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("Dźwięki połączenia"), Modifier.weight(1f), color = c.inkPrimary, style = Hop.t.body)
            HopToggle(earcons, { earcons = it; rooms.earcons = it }, tr("Dźwięki połączenia"))
        }
    }
}
