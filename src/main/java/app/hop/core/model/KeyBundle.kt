package app.hop.core.model

/** Signing and agreement keys; both arrays are copied on the way in and on the way out. */
class KeyBundle(signingKey: ByteArray, agreementKey: ByteArray) {
    /**
     * Defensive copies, so later changes to the caller's arrays cannot alter this bundle.
     */
    private val sk = signingKey.copyOf()
    private val ak = agreementKey.copyOf()

    init {
        require(signingKey.size == KEY_SIZE && agreementKey.size == KEY_SIZE) {
            "keys must be $KEY_SIZE bytes"
        }
    }

    val signingKey: ByteArray get() = sk.copyOf()
    val agreementKey: ByteArray get() = ak.copyOf()

    /**
     * Derived from the signing key only.
     */
    val nodeId: NodeId by lazy { NodeId.fromSigningKey(sk) }

    /**
     * Compares array contents; two bundles with equal keys are equal even as separate arrays.
     */
    override fun equals(other: Any?): Boolean =
        other is KeyBundle && sk.contentEquals(other.sk) && ak.contentEquals(other.ak)

    override fun hashCode(): Int = 31 * sk.contentHashCode() + ak.contentHashCode()

    override fun toString(): String = "KeyBundle(${nodeId.short()})"

    companion object {
        const val KEY_SIZE = 32
    }
}
