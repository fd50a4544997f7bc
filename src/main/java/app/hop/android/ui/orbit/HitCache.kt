/*
 * Keeps five parallel arrays that share one index; ensure grows them together so they keep equal
 * lengths.
 */
package app.hop.android.ui.orbit

/** Parallel arrays grown as needed. */
internal class HitCache(capacity: Int) {
    var count = 0
    var keys = arrayOfNulls<String>(capacity)
    var x = FloatArray(capacity)
    var y = FloatArray(capacity)
    var r = FloatArray(capacity)
    var z = FloatArray(capacity)

    fun ensure(n: Int) {
        // Never shrinks; growth copies existing entries and pads new slots with null or 0f.
        if (n <= keys.size) return
        keys = keys.copyOf(n)
        x = x.copyOf(n)
        y = y.copyOf(n)
        r = r.copyOf(n)
        z = z.copyOf(n)
    }
}
