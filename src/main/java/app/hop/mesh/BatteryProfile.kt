package app.hop.mesh

/** The user-facing battery profiles. */
enum class BatteryProfile {
    /**
     * Declaration order fixes each ordinal, so reordering changes ordinal and compareTo results.
     */
    PERFORMANCE,
    BALANCED,
    BATTERY_SAVER,
}
