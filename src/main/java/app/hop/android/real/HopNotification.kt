/*
 * Immutable data for one local notification; the contact-or-private flag defaults to false.
 */
package app.hop.android.real

/** A local notification. */
data class HopNotification(
    val kind: Kind,
    val key: String,
    val title: String,
    val text: String,
    val contactOrPrivate: Boolean = false,
) {
    enum class Kind { MESSAGE, REQUEST, SOS, CONNECTED, VOICE, NEARBY }
}
