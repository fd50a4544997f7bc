package app.hop.android.voice

/**
 * Stan dzielenia się SWOJĄ lokalizacją z pokojem (opt-in hosta).
 */
data class HostLocationUi(
    val on: Boolean,
    val accuracyM: Int? = null,
    /** Kiedy wysłano ostatnią pozycję. */
    val sentAtMs: Long? = null,
    /** Brak uprawnienia do lokalizacji. */
    val noPermission: Boolean = false,
    /** Włączone, ale jeszcze bez pozycji. */
    val searching: Boolean = false,
    /** Kiedy udostępnianie lokalizacji wycofano. */
    val withdrawnAtMs: Long? = null,
)
