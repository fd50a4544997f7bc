package app.hop.android.voice

/** Shows the audio route the listener's audio is playing on, with its display name. */
fun VoiceRooms.setListeningRoute(route: AudioRoute, name: String?) {
    update { it.copy(route = route, routeName = name) }
}
