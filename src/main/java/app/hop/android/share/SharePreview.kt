package app.hop.android.share

/** Global switch that forces the split variant of the share preview. */
object SharePreview {

    /**
     * Volatile so a write on one thread is seen by readers on others.
     */
    @Volatile
    var forceSplit: Boolean = false
}
