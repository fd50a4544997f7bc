package app.hop.android.real

import app.hop.android.service.OpenTarget

suspend fun RealController.applyHiddenFrom(peer: String, value: Boolean) {
    if (!OpenTarget.isNodeKey(peer)) return
    // Hiding needs Relations.canHideFrom to agree, but unhiding is never gated, so a peer can
    // always be removed.
    if (value && !Relations.canHideFrom(peer, verified, accepted, chats.wroteTo(), blocked)) return
    if (value) hiddenFrom.add(peer) else hiddenFrom.remove(peer)
    saveContact(peer)
    syncFriends()
    if (!value) {
        // Przestaję się ukrywać: jeśli peer należy do adresatów pełnego imienia,
        // wysyłam mu je ponownie.
        val name = selfFullName
        if (name != null && peer in Relations.fullNameTargets(verified, mutual, blocked, hiddenFrom)) {
            // Resends only when the peer's profile keys are cached and a runtime exists.
            profiles[peer]?.keys?.let {
                runtime?.call { e -> e.shareFullName(it) }
            }
        }
    } else {
        // Ukrywam się: wycofuję pełne imię, a przy ukrytym profilu podpisuję go na nowo.
        withdrawFullName(peer)
        if (settings.hidden) resignProfile()
    }
    addLog(if (value) "ukrywam się przed ${peer.take(8)}" else "nie ukrywam się już przed ${peer.take(8)}")
}
