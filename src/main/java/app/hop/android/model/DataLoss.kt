package app.hop.android.model

/** How much local data would be lost. */
enum class DataLoss {
    /** Nothing is at stake. */
    NONE,
    /** Data would be lost. */
    DATA,
    /** The identity would be lost. */
    IDENTITY,
}
