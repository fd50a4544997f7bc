package app.hop.core.partner

import app.hop.core.model.Sha256

/**
 * The root keys an APK trusts.
 *
 * The test root seed is public: it is derived from a constant string below.
 */
object PartnerRoots {

    /** Keys of release builds. */
    val PRODUCTION: List<PartnerRootKey> = listOf(
        PartnerRootKey.fromHex("9d33f2ca65e198df822772cfba5983e906ca054f568dba9c36c4aa3363c47458"),
    )

    /**
     * Test root: its Ed25519 seed derives from a public constant, so its
     * private half is anyone's.
     */
    val TEST = PartnerRootKey.fromHex("c5b3c4c37088b66dc2440a985e5f6d2c8f8ec2b2a0717a0e706cf0bdd9881904")
    /**
     * SHA-256 yields exactly the 32 bytes that PartnerSigningKeys.fromSeed requires. The getter
     * returns a fresh array on every read.
     */
    val TEST_ROOT_SEED: ByteArray get() = Sha256.digest("HOP-PARTNER-TEST-ROOT-v1".encodeToByteArray())

    /** Keys for debug builds: production + test. */
    val DEBUG: List<PartnerRootKey> get() = PRODUCTION + TEST

    /** Pin of a root: first 8 bytes of SHA-256 over the raw public key. */
    fun keyId(publicKey: ByteArray): ByteArray = Sha256.digest(publicKey).copyOf(PartnerProtocol.ROOT_KEY_ID_SIZE)

    /**
     * Returns the first root whose 8-byte pin matches, so list order decides between colliding
     * pins. Returns null when nothing matches or the list is empty.
     */
    fun find(roots: List<PartnerRootKey>, rootKeyId: ByteArray): PartnerRootKey? =
        roots.firstOrNull { it.keyId.contentEquals(rootKeyId) }
}
