package app.hop.android.update

/** What started an update check. */
enum class CheckTrigger { FOREGROUND, BACKGROUND, MANUAL }
