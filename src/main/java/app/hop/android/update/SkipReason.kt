package app.hop.android.update

/** Why an automatic check was skipped. */
enum class SkipReason { INTERNET_OFF, SOS_ONLY, THROTTLED, AUTOMATIC_OFF, NO_CHANNEL }
