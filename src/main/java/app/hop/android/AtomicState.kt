package app.hop.android

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The prefs critical section all mutations go through.
 *
 * Two un-serialized read-copy-write sequences can lose one another's change;
 * and a persist that ran *outside* the lock could land after a racing
 * writer's, leaving SharedPreferences holding the stale snapshot until the
 * next write. Holding one lock across transform + persist + publish makes
 * every change both visible and durable before the next one starts.
 */
class AtomicState<T>(initial: T, private val persist: (T) -> Unit = {}) {
    private val lock = Any()
    private val _state = MutableStateFlow(initial)
    val state: StateFlow<T> = _state

    // The transform runs while the lock is held, so it should not block.
    fun update(transform: (T) -> T) = synchronized(lock) {
        val next = transform(_state.value)
        // Uses equals(). An unchanged value skips both persist and publish.
        if (next != _state.value) {
            // Persist runs before publish, so collectors only see values already handed to
            // persist. If persist throws, the value is not published.
            persist(next)
            _state.value = next
        }
    }
}
