package app.hop.android.real

import app.hop.android.service.OpenTarget
import app.hop.android.verify.ContactNames

// --- Imiona --------------------------------------------------------------

/**
 * Nadaje **lokalny** pseudonim.
 *
 * Działa tylko dla peerów, którym ufamy w kwestii imion ([namesTrusted]);
 * pseudonim pusty po oczyszczeniu usuwa wpis z [nicknames].
 */
fun RealController.applyNickname(peer: String, nickname: String) {
    if (!OpenTarget.isNodeKey(peer) || !namesTrusted(peer)) return
    val clean = ContactNames.cleanNickname(nickname)
    if (clean == null) nicknames.remove(peer) else nicknames[peer] = clean
    // Saved on every call, including a cleared nickname, so a removal is persisted too.
    saveContact(peer)
}
