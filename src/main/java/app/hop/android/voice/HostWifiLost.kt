/*
 * Passes a Wi‑Fi loss to linkLost only while this room is still the joined one.
 */
package app.hop.android.voice

internal fun hostWifiLost(rooms: VoiceRooms, joined: VoiceRooms.Joined) {
    if (rooms.joined === joined) rooms.linkLost(joined)
}
