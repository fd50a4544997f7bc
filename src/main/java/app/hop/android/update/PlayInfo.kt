package app.hop.android.update

/**
 * A Play update snapshot, reduced to plain data so [PlayPolicy] decides without any Android
 * types. [availableCode] is the offered version code; [priority] is the update priority;
 * [flexibleAllowed] / [immediateAllowed] tell which update flows are permitted; [install]
 * mirrors the current download or install state.
 */
data class PlayInfo(
    val availability: Availability,
    val availableCode: Int,
    val priority: Int,
    val flexibleAllowed: Boolean,
    val immediateAllowed: Boolean,
    val install: InstallProgress,
) {
    /**
     * Only AVAILABLE can start or offer an update; IN_PROGRESS resumes or shows downloading.
     */
    enum class Availability { UNKNOWN, NOT_AVAILABLE, AVAILABLE, IN_PROGRESS }

    /**
     * FAILED and CANCELED are decided by availability, like NONE.
     */
    enum class InstallProgress { NONE, PENDING, DOWNLOADING, DOWNLOADED, INSTALLING, FAILED, CANCELED }
}
