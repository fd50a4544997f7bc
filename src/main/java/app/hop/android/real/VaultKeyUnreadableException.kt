package app.hop.android.real

/**
 * The key store could not read the key just now (for example before the first unlock). Unlike
 * [VaultKeyLostException] this is retried, not a reason to start over.
 */
class VaultKeyUnreadableException(message: String, cause: Throwable? = null) : Exception(message, cause)
