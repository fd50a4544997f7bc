/*
 * Supplies protocol randomness from one shared SecureRandom, filling a fresh array of the
 * requested size per call.
 */
package app.hop.core.model

import java.security.SecureRandom

/** Production RandomSource backed by SecureRandom. */
object SystemRandom : RandomSource {
    private val random = SecureRandom()

    override fun nextBytes(size: Int): ByteArray = ByteArray(size).also(random::nextBytes)
}
