package app.hop.core.voice

/**
 * Пароль комнаты. Хранится в RAM нормализованная UTF-8-форма (NFKC + trim), чтобы одинаково
 * введённый на разных устройствах пароль давал одни и те же байты.
 *
 * MAX_LENGTH считается в символах нормализованной строки.
 */
class RoomPassword private constructor(
    private val password: ByteArray,
) {
    @Volatile var wiped: Boolean = false
        private set

    /** Копия байтов пароля; после [wipe] бросает [IllegalStateException]. */
    internal fun bytes(): ByteArray {
        check(!wiped) { "the room password was wiped" }
        // A copy is returned, so the caller can wipe or alter its own bytes without touching the
        // stored ones.
        return password.copyOf()
    }

    /**
     * Best-effort wipe of the owned byte buffer. Irrevocable: a new password needs [of].
     */
    fun wipe() {
        // The flag is set before zeroing. bytes() checks only the flag.
        wiped = true
        password.fill(0)
    }

    override fun toString(): String = "RoomPassword(…)"   // в логи пароль не ложим

    companion object {
        const val MAX_LENGTH = 128

        fun of(text: String): RoomPassword? {
            // NFKC can turn characters such as NBSP into plain spaces, which trim then removes.
            val s = normalizeNfkc(text).trim()
            // The limit counts characters. The UTF-8 byte length can exceed 128.
            if (s.isEmpty() || s.length > MAX_LENGTH) return null
            return RoomPassword(s.encodeToByteArray())  // UTF-8
        }
    }
}
