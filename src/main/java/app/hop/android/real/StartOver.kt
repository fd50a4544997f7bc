package app.hop.android.real

/**
 * Open what is already held, or start over.
 *
 * [open] is asked for what it already holds; if it returns nothing, [create] mints a new value.
 * If opening fails with [VaultKeyLostException], [discard] drops the unreadable state and
 * [create] mints a fresh value, reported as started over.
 */
object StartOver {
    /** The outcome and whether it was reached by starting over. */
    data class Result<T>(val value: T, val startedOver: Boolean)

    /**
     * Only VaultKeyLostException leads to starting over. Any other exception from open, discard or
     * create reaches the caller.
     */
    inline fun <T> openOrCreate(open: () -> T?, discard: () -> Unit, create: () -> T): Result<T> {
        val held = try {
            open()
        } catch (_: VaultKeyLostException) {
            discard()
            return Result(create(), startedOver = true)
        }
        /**
         * A null from open is a normal first run: a value is created, but it is not reported as
         * started over.
         */
        return Result(held ?: create(), startedOver = false)
    }
}
