/*
 * Persists UpdateMemory in the private "hop_updates" SharedPreferences. load builds the starting
 * state from stored keys, and AtomicState holds it and hands new states to persist. Callers only
 * read state or call update. Both directions use the same keys, so a null website is stored as
 * webCode 0 and read back as null.
 */
package app.hop.android.update

import android.content.Context
import android.content.SharedPreferences

import app.hop.android.AtomicState

import kotlinx.coroutines.flow.StateFlow

/**
 * Pamięć aktualizacji w SharedPreferences — zmiany przechodzą przez [AtomicState],
 * a każdy nowy stan jest zapisywany przez [persist].
 */
class UpdateStore(context: Context) : UpdateMemoryStore {

    /**
     * Must stay declared before store. load() runs in store's initializer and reads sp, which
     * would still be null if the order were swapped.
     */
    private val sp: SharedPreferences =
        context.getSharedPreferences("hop_updates", Context.MODE_PRIVATE)

    private val store: AtomicState<UpdateMemory> = AtomicState(load()) { persist(it) }

    override val state: StateFlow<UpdateMemory> = store.state

    /**
     * Delegates to the AtomicState; nothing here writes SharedPreferences directly.
     */
    override fun update(transform: (UpdateMemory) -> UpdateMemory) {
        store.update(transform)
    }

    /** Odczyt utrwalonego stanu — brakujące klucze dają wartości domyślne. */
    private fun load() = UpdateMemory(
        automatic = sp.getBoolean("automatic", true),                // decyzja użytkownika; domyślnie tak
        lastCheckMs = sp.getLong("lastCheckMs", 0),
        notifiedCode = sp.getInt("notifiedCode", 0),
        dismissedCode = sp.getInt("dismissedCode", 0),
        floor = ManifestFloor(
            serial = sp.getLong("floorSerial", 0),
            versionCode = sp.getInt("floorCode", 0),
        ),
        // wydanie tylko z dodatnim kodem, niepustym adresem i sumą SHA-256
        website = sp.getInt("webCode", 0).takeIf { it > 0 }?.let { code ->
            WebsiteRelease(
                versionCode = code,
                versionName = sp.getString("webName", null) ?: "",
                url = sp.getString("webUrl", null) ?: "",
                sha256 = sp.getString("webSha", null) ?: "",
                sizeMb = sp.getInt("webSizeMb", 0),
                released = sp.getString("webReleased", null) ?: "",
            )
        }?.takeIf { it.url.isNotEmpty() && it.sha256.isNotEmpty() },
        // null zostaje null: nie wiemy, dokąd wskazać.
        websitePage = sp.getString("webPage", null),
        websiteMinSupported = sp.getInt("webMinSupported", 0),
        playFlow = sp.getInt("playFlow", UpdateMemory.FLOW_NONE),
    )

    /** Zapis stanu do SharedPreferences (apply — na dysk asynchronicznie). */
    internal fun persist(m: UpdateMemory) {
        // putString with null removes the key, so a missing website or websitePage clears its
        // strings and load returns the defaults. apply updates memory at once and writes to disk
        // in the background.
        sp.edit()
            .putBoolean("automatic", m.automatic)
            .putLong("lastCheckMs", m.lastCheckMs)
            .putInt("notifiedCode", m.notifiedCode)
            .putInt("dismissedCode", m.dismissedCode)
            .putLong("floorSerial", m.floor.serial)
            .putInt("floorCode", m.floor.versionCode)
            .putInt("webCode", m.website?.versionCode ?: 0)
            .putString("webName", m.website?.versionName)
            .putString("webUrl", m.website?.url)
            .putString("webSha", m.website?.sha256)
            .putInt("webSizeMb", m.website?.sizeMb ?: 0)
            .putString("webReleased", m.website?.released)
            .putString("webPage", m.websitePage)
            .putInt("webMinSupported", m.websiteMinSupported)
            .putInt("playFlow", m.playFlow)
            .apply()
    }
}
