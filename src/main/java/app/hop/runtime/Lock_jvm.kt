/*
 * Runs a block under the lock object's JVM monitor, returning its result.
 */
package app.hop.runtime

fun <T> lockGuard(lock: Any, block: () -> T): T =
    synchronized(lock, block)
