package app.hop.core.voice

enum class RoomLinkProblem {
    /** Нет фрагмента / чужая схема или хост / не base64. */
    NOT_A_LINK,

    /** Длиннее [RoomLink.MAX_LENGTH]. */
    TOO_LONG,

    /** Пакет разобран, но его тип неизвестен или это не `VOICE_ROOM`. */
    NOT_A_ROOM,

    /**
     * Decoding or validation failed, the lifetime is below 1, or the payload is not
     * VoiceRoomPayload.
     */
    MALFORMED,

    /** Подпись пакета не сходится. */
    BAD_SIGNATURE,

    /** created_at больше чем на 15 минут в будущем. */
    FROM_FUTURE,
}
