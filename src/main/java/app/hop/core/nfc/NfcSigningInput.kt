package app.hop.core.nfc

/**
 * Bytes to be signed.  A distinct type so that an arbitrary byte string
 * cannot be passed where signing input is expected.
 */
class NfcSigningInput internal constructor(internal val bytes: ByteArray)
