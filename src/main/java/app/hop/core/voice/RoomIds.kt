package app.hop.core.voice

import app.hop.core.model.RandomSource
import app.hop.core.model.hexToBytes

/** `room_id` — непрозрачные для сети 16 байт. */
object RoomIds {

    const val MAX_REMEMBERED = 16

    /** 16 случайных байт из [random]. */
    fun fresh(random: RandomSource): ByteArray = random.nextBytes(16)

    /**
     * Стабильный ключ настроек: `v1|mode|0/1|name`. Имя: `trim()` + `lowercase()` + все
     * whitespace-runs → один пробел, так что «kitchen» / «kitchen » / «Kitchen» — одна комната.
     */
    fun settingsKey(name: String, mode: Int, passwordProtected: Boolean): String {
        // Example: "  Kitchen   Room " becomes "kitchen room", and the key is "v1|2|1|kitchen
        // room". A blank name normalizes to "".
        val normalized = name.trim().lowercase()
            .split(Regex("\\s+")).joinToString(" ")
        // `v1` в префиксе — версия формата ключа.
        return "v1|$mode|${if (passwordProtected) 1 else 0}|$normalized"
    }

    /** Разбор 32-символьного хекса в room_id. `null` — не тот размер или не хекс. */
    fun parse(hex: String?): ByteArray? {
        // 32 hex characters make 16 bytes. Any exception from hexToBytes becomes null.
        if (hex == null || hex.length != 32) return null
        return runCatching { hex.hexToBytes() }.getOrNull()
    }
}
