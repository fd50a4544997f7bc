package app.hop.android.update

/** Outcome of an update check. */
enum class CheckResult {
    UP_TO_DATE,
    AVAILABLE,
    INTERNET_OFF,
    SOS_ONLY,
    FAILED,
    REJECTED,
    NO_CHANNEL,
}
