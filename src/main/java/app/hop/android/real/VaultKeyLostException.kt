package app.hop.android.real

/**
 * Sealed data can never be opened again on this phone (no key, wrong key, bad blob, key
 * invalidated), so it is safe to discard it and start over.
 */
class VaultKeyLostException(message: String, cause: Throwable? = null) : Exception(message, cause)
