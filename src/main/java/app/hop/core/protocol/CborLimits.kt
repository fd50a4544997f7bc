package app.hop.core.protocol

/**
 * Structural bounds for decoding CBOR: maximum nesting depth and maximum item count.
 */
data class CborLimits(
    val maxDepth: Int = 8,
    val maxItems: Int = 1024,
) {
    companion object {
        /**
         * Shared defaults of depth 8 and 1024 items; copy() derives variants.
         */
        val DEFAULT = CborLimits()
    }
}
