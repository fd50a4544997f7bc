package app.hop.android.voice.audio

/**
 * Resizable mono 16-bit sample buffer — allocate once, reuse per frame.
 * [length] counts the valid samples at the front of [samples].
 */
class PcmBuffer(capacity: Int = 1920) {
    var samples = ShortArray(capacity); private set
    var length = 0

    fun ensure(n: Int) {
        // Contents are kept. Example: capacity 1920 and ensure(2000) grows to 3840.
        if (n > samples.size) samples = samples.copyOf(maxOf(n, samples.size * 2))
    }

    fun clear() {
        length = 0
    }

    /** Shift out the first [n] samples (at most [length]). */
    fun drop(n: Int) {
        val consumed = n.coerceAtMost(length)
        // Example: length 1000, drop(300) moves samples 300..999 to 0..699, leaving length 700.
        System.arraycopy(samples, consumed, samples, 0, length - consumed)
        length -= consumed
    }
}
