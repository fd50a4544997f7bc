package app.hop.android.real

// While the user is looking, the open conversation re-reads its thread.
internal fun RealController.refreshOpenChat() {
    // Does nothing when the user isn't looking or no chat is open.
    if (looking) openChat?.let { readConversation(it) }
}
