package app.hop.runtime

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

/**
 * A ReentrantLock + Condition monitor with a timed await that
 * restores the interrupt flag.
 */
class Monitor {
    private val lock = ReentrantLock()
    private val condition = lock.newCondition()

    fun <T> locked(block: () -> T): T {
        // Locking happens outside try, so a failed lock() never reaches unlock().
        lock.lock()
        try {
            return block()
        } finally {
            lock.unlock()
        }
    }

    /** Caller holds the lock; returns false if interrupted, restoring the interrupt flag. */
    fun await(timeoutMs: Long): Boolean =
        try {
            // The timeout result is dropped, so callers must track their own deadline.
            condition.await(timeoutMs, TimeUnit.MILLISECONDS)
            true
        } catch (_: InterruptedException) {
            // Catching the exception clears the interrupt flag, so it is set again for the caller.
            Thread.currentThread().interrupt()
            false
        }

    /** Caller holds the lock. */
    fun signalAll() = condition.signalAll()
}
