package app.hop.core.voice

import java.util.concurrent.atomic.AtomicInteger

/**
 * Короткий spinlock на [AtomicInteger] для очень коротких критических секций.
 */
class SealLock {
    @PublishedApi internal val held = AtomicInteger(0)
    inline fun <T> locked(block: () -> T): T {
        // Busy-waits and is not reentrant: calling locked inside block on the same lock spins
        // forever.
        while (!held.compareAndSet(0, 1)) { /* spin */ }
        // Release is in finally, so an exception from block still frees the lock.
        try { return block() } finally { held.set(0) }
    }
}
