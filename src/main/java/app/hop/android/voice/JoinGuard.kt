package app.hop.android.voice

import app.hop.android.i18n.tr
import app.hop.android.i18n.trp

/**
 * Czysta bramka przed wejściem do innego pokoju: host musi najpierw zamknąć własny.
 */
object JoinGuard {

    /**
     * Dla hosta — pytanie o zamknięcie jego pokoju wraz z konsekwencją dla
     * słuchaczy; dla pozostałych (albo bez sesji) null.
     */
    fun closeBeforeJoin(s: VoiceSessionUi?): CloseOwnRoom? {
        // Only a host gets a question; others and a missing session get null.
        if (s == null || !s.host) return null
        val n = s.listeners
        val consequence = if (n == 0) {
            tr("Nikt jeszcze nie dołączył — pokój zniknie z „W pobliżu”.")
        } else {
            // trp selects one of the three "|"-separated forms according to n.
            tr("{0} {1}.", n, trp(n, "osoba przestanie słyszeć|osoby przestaną słyszeć|osób przestanie słyszeć"))
        }
        return CloseOwnRoom(tr("Zamknąć „{0}”?", s.roomName), consequence)
    }
}
