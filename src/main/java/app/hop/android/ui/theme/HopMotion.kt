package app.hop.android.ui.theme

/** Motion policy. `reduced` turns functional motion into an instant snap;
 *  `saver` only drops ambience and glows. */
data class HopMotion(val reduced: Boolean = false, val saver: Boolean = false) {
    /** Ambience gate — off when motion is reduced or saver is on. */
    val loops: Boolean get() = !reduced && !saver
    /** Glow gate — off when saver is on. */
    val glows: Boolean get() = !saver
    /** Functional motion duration — 0 only when motion is reduced;
     *  saver keeps it. */
    fun ms(normal: Int): Int = if (reduced) 0 else normal
}
