package app.hop.core.crypto

/** Reasons sealing a message can fail. */
enum class SendFailure { INVALID_RECIPIENT_KEY, TOO_LARGE }
