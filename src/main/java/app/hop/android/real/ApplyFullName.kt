package app.hop.android.real

import android.util.Log

import app.hop.core.model.ProfileText

/**
 * Zapisuje własne imię i nazwisko i rozsyła je do uprawnionych znajomych.
 */
internal suspend fun RealController.applyFullName(name: String) {
    val clean = ProfileText.fullName(name)
    // A failed write is only logged; the name is still kept and sent.
    if (!sealed.write("fullName", clean)) Log.w("HopController", "could not save the full name")
    selfFullName = clean
    // Imię i nazwisko trafia tylko do kluczy znajomych zweryfikowanych obustronnie.
    val targets = Relations.fullNameTargets(
        verified, mutual, blocked, hiddenFrom,
    )
    // Targets with no known profile keys are skipped, so fewer peers than targets may be counted.
    val peers = targets.mapNotNull { profiles[it]?.keys }
    runtime?.setFullName(clean, peers)
    addLog(
        if (clean == null) "usunięto imię i nazwisko"
        else "imię i nazwisko: wysłane do ${peers.size} znajomych zweryfikowanych obustronnie",
    )
}
