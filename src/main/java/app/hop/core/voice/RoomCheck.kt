package app.hop.core.voice

/**
 * Результат проверки ссылки или пакета — sealed, чтобы UI не проглотил причину отказа.
 */
sealed interface RoomCheck {
    /**
     * An expired but correctly signed packet is still Valid.
     */
    class Valid(
        val announcement: RoomAnnouncement,
        /** Подпись верна, но пакет уже истёк. */
        val expired: Boolean = false,
    ) : RoomCheck

    /** Проверка не прошла; причина — в [problem]. */
    class Invalid(val problem: RoomLinkProblem) : RoomCheck
}
