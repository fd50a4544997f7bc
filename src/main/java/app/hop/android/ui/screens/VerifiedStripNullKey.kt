/*
 * Key function that maps every value to null, whatever its input.
 */
package app.hop.android.ui.screens

internal object VerifiedStripNullKey : (Any) -> Any? {
    override fun invoke(value: Any): Any? = null
}
