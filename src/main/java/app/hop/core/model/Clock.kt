package app.hop.core.model

/** Injectable time source. */
fun interface Clock {
    /**
     * Swapping implementations lets time-dependent logic run against fixed times.
     */
    fun nowMillis(): Long
}
