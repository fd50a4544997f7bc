package app.hop.android.voice

/**
 * Krok wejścia do pokoju, w kolejności: Wi-Fi → host → hasło → audio.
 */
enum class JoinStep {
    /**
     * Keep the declaration order equal to the join sequence described above.
     */
    WIFI,
    HOST,
    PASSWORD,
    AUDIO,
}
