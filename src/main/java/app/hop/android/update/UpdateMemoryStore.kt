package app.hop.android.update

import kotlinx.coroutines.flow.StateFlow

/**
 * Kształt pamięci aktualizacji: czytać obraz, pisać transformacją.
 */
interface UpdateMemoryStore {
    /** Bieżący stan — do odczytu (banery, dialog, powiadomienia). */
    val state: StateFlow<UpdateMemory>
    /**
     * Jedyna droga zapisu: transformacja bieżącego stanu.
     */
    fun update(transform: (UpdateMemory) -> UpdateMemory)
}
