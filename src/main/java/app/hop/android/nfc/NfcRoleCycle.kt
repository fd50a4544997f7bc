package app.hop.android.nfc

import kotlin.random.Random

/**
 * Picks the next NFC role:
 *  - [Role.CARD] - HOP emulates the card,
 *  - [Role.READER] - HOP reads the other phone.
 *
 * A device that cannot emulate a card ([canEmulate] false) always stays reader.
 */
internal class NfcRoleCycle(
    private val canEmulate: Boolean,
    private val random: Random = Random.Default,
) {
    enum class Role { CARD, READER }

    fun next(current: Role?, busy: Boolean): Phase {
        // A device that cannot emulate always gets a fixed 5,000 ms reader slice, whether busy or
        // not.
        if (!canEmulate) return Phase(Role.READER, 5_000)
        // Keep the current role while an exchange is in progress.
        if (busy && current != null) return Phase(current, HOLD_MS)
        // Card or reader with equal chance, for a random slice length.
        return if (random.nextBoolean())
            // nextLong excludes its upper bound, hence last + 1, so slices run from 500 to 1,100
            // ms inclusive.
            Phase(Role.CARD, random.nextLong(CARD_MS.first, CARD_MS.last + 1))
        else
            Phase(Role.READER, random.nextLong(READER_MS.first, READER_MS.last + 1))
    }

    class Phase(val role: Role, val millis: Long)

    companion object {
        const val HOLD_MS = 300L

        val CARD_MS = 500L..1_100L

        val READER_MS = 500L..1_100L
    }
}
