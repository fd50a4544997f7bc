/*
 * Moves all verified entries into pasted, empties verified, and keeps them, sorted, as legacy.
 */
package app.hop.android.real

object LegacyVerified {

    data class Review(val verified: Set<String>, val pasted: Set<String>, val legacy: List<String>)

    fun review(verified: Set<String>, pasted: Set<String>): Review =
        Review(emptySet(), pasted + verified, verified.sorted())
}
