package app.hop.core.voice

import app.hop.core.protocol.VoiceRoomPayload

/**
 * Выбор между комнатой, принесённой QR-ссылкой, и объявлением той же комнаты из списка.
 */
object RoomJoinSource {
    /**
     * `true` — брать объявление из списка: оно не закрыто, это та же комната, и оно либо открыто
     * позже, либо открыто в тот же раз, не теряет хотспот из QR и создано не раньше QR-пакета.
     */
    fun preferListed(qr: VoiceRoomPayload, qrCreatedAt: Long,
                     listed: VoiceRoomPayload?, listedCreatedAt: Long): Boolean {
        // Without a listed announcement the QR one is kept.
        val l = listed ?: return false
        if (l.closed || !l.roomId.contentEquals(qr.roomId)) return false
        return when {
            // A different openedAt decides alone: the later opening wins, even if it lost the
            // hotspot or its packet is older.
            l.openedAt != qr.openedAt -> l.openedAt > qr.openedAt
            qr.hotspot != null && l.hotspot == null -> false // у QR есть хотспот, у списка нет
            else -> listedCreatedAt >= qrCreatedAt
        }
    }
}
