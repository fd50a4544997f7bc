package app.hop.android

/**
 * Internet policy for the real transport: off, only during SOS, or always.
 */
enum class InternetMode { OFF, SOS_ONLY, ALWAYS }
