package app.hop.runtime

/**
 * Inbound caps for [InboundGate]: a SOFT cap parks the link's reader;
 * a HARD mark refuses frames. Per-link caps must fit within the
 * totals.
 */
data class InboundLimits(
    val linkFrames: Int = 256,
    val linkBytes: Long = 1024 * 1024,
    val totalFrames: Int = 4096,
    val totalBytes: Long = 16 * 1024 * 1024,
    val hardLinkFrames: Int = 2048,
    val hardLinkBytes: Long = 8 * 1024 * 1024,
    val hardTotalFrames: Int = 16384,
    val hardTotalBytes: Long = 48 * 1024 * 1024,
    val maxWaitMs: Long = 30_000,
) {
    init {
        // Every soft mark must be at least 1 and no higher than its hard mark.
        require(
            1 <= linkFrames && linkFrames <= hardLinkFrames &&
                1 <= linkBytes && linkBytes <= hardLinkBytes,
        ) { "bad per-link inbound limits" }
        // Per-link soft marks must fit within the soft totals, and each soft total within its hard
        // total.
        require(
            linkFrames <= totalFrames && totalFrames <= hardTotalFrames &&
                linkBytes <= totalBytes && totalBytes <= hardTotalBytes,
        ) { "bad total inbound limits" }
        // With zero, await would give up at once.
        require(maxWaitMs > 0)
    }
}
