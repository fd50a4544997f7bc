package app.hop.android.voice

import app.hop.android.i18n.tr

internal suspend fun hostListenerFloor(listener: VoiceRooms.HostListener, holder: Int?, rooms: VoiceRooms, sinceMs: Long?) {
    val room = listener.room ?: return
    // Index 0 shows the translated "Ty" label; an index missing from participants leaves the shown
    // author null.
    val shown = holder?.let { index ->
        if (index == 0) tr("Ty") else room.participants.firstOrNull { it.index == index }?.let { rooms.participantUi(it).author.shown }
    }
    // Nobody holds the floor any more: drop the queued audio before publishing the change.
    if (holder == null) room.playout?.flush()
    rooms.update { it.copy(floorHolder = holder, floorSinceMs = sinceMs, floorHolderName = shown) }
}
