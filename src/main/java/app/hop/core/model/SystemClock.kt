package app.hop.core.model

/** Production Clock backed by the system wall clock. */
object SystemClock : Clock {
    override fun nowMillis(): Long = System.currentTimeMillis()
}
