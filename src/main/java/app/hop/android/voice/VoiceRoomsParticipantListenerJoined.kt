package app.hop.android.voice

import app.hop.android.i18n.tr
import app.hop.core.voice.ControlMessage

/** Body launched by [VoiceRooms.ParticipantListener.joined] once the host's Welcome has arrived. */
internal suspend fun VoiceRooms.joined(listener: VoiceRooms.ParticipantListener, welcome: ControlMessage.Welcome) {
    // Ignore a Welcome for a join that is no longer the current one.
    if (joined !== listener.j) return
    // Having connected before means this Welcome ends a reconnect.
    val recovered = listener.j.machine.everConnected
    listener.j.welcome = welcome
    listener.j.machine.joined(now())
    // Maps each speaker index to its name; if an index repeats, the later name wins.
    listener.j.speakers = welcome.speakers.associate { it.index to it.name }
    publishPhase(listener.j)
    startListening(listener.j)
    listener.j.machine.audioStarted()
    // Only a reconnect plays the earcon and shows the notice, so a first join stays quiet.
    if (recovered) {
        if (earcons) listener.j.playout?.earcon(true)
        note(tr("Połączenie wróciło"))
    }
    update { it.copy(
        phase = listener.j.machine.phase,
        myIndex = welcome.participantIndex,
        sharesLocation = welcome.sharesSourceLocation,
    ) }
    hooks.service(true)
}
