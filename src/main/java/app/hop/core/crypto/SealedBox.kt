package app.hop.core.crypto

/** HPKE output: the envelope fields of an [app.hop.core.protocol.EncryptedEnvelope]. */
class SealedBox(val encapsulatedKey: ByteArray, val ciphertext: ByteArray)
