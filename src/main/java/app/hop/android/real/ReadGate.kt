package app.hop.android.real

/**
 * Whether the user is looking at the app: visible and not locked. [onChange] runs whenever
 * [looking] flips.
 */
class ReadGate(private val onChange: () -> Unit) {
    @Volatile var visible: Boolean = false
        set(value) = change { field = value }

    @Volatile var locked: Boolean = false
        set(value) = change { field = value }

    val looking: Boolean
        get() = visible && !locked

    private inline fun change(set: () -> Unit) {
        val before = looking
        set()
        if (looking != before) onChange()
    }
}
