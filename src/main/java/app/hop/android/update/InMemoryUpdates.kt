package app.hop.android.update

import app.hop.android.AtomicState
import kotlinx.coroutines.flow.StateFlow

/** An [UpdateMemoryStore] that keeps its state in memory only. */
class InMemoryUpdates(initial: UpdateMemory = UpdateMemory()) : UpdateMemoryStore {
    /**
     * Nothing is persisted: each instance starts from initial, and its state is lost when the
     * process ends.
     */
    private val store = AtomicState(initial)
    override val state: StateFlow<UpdateMemory> = store.state

    override fun update(transform: (UpdateMemory) -> UpdateMemory) = store.update(transform)
}
