package app.hop.core.voice

import app.hop.core.crypto.CryptoProvider
import app.hop.core.model.PacketType
import app.hop.core.protocol.Packet
import app.hop.core.protocol.ProtocolError
import app.hop.core.protocol.ProtocolException
import kotlin.io.encoding.Base64

/**
 * Ссылка на комнату `hop://r#<base64url-nopad(VOICE_ROOM-пакет)>` или её https-форма →
 * проверенный [RoomCheck].
 */
object RoomLink {
    /**
     * This is the https form that fragment() accepts. Links built here always parse with that
     * host.
     */
    const val PREFIX = "https://rooms.example/r#"

    /** URL-safe Base64; паддинг при разборе необязателен. */
    private val base64Codec =
        Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL)

    fun encode(packet: Packet): String {
        require(packet.type == PacketType.VOICE_ROOM) { "not a voice room announcement" }
        // Padding is stripped; decoding accepts it absent.
        return PREFIX + base64Codec.encode(packet.encode()).trimEnd('=')
    }

    /**
     * Фрагмент ссылки после `#`, берётся ДОСЛОВНО из исходной строки (base64url чувствителен к
     * регистру); схема и хост сравниваются без учёта регистра. Принимаются:
     *  - `hop://r` и `hop://r/`;
     *  - хост `rooms.example` или `www.rooms.example` со схемой `https://`, `http://` или без
     *    схемы, путь ровно `/r` или `/r/…`.
     */
    private fun fragment(text: String): String? {
        val hash = text.indexOf('#')
        if (hash < 0) return null
        // Only the head is lowercased. The fragment is cut from the original text, because
        // base64url is case-sensitive.
        val head = text.substring(0, hash).lowercase()
        if (head == "hop://r" || head == "hop://r/") return text.substring(hash + 1)
        val rest = head.removePrefix("https://").removePrefix("http://")
        val slash = rest.indexOf('/')
        val host = if (slash < 0) rest else rest.substring(0, slash)
        val path = if (slash < 0) "" else rest.substring(slash)
        val ok = (host == "rooms.example" || host == "www.rooms.example") &&
            (path == "/r" || path.startsWith("/r/")) &&
            // другие схемы не принимаются
            (rest != head || !head.contains("://"))
        return if (ok) text.substring(hash + 1) else null
    }

    /** Похожа ли строка на ссылку на комнату — без разбора пакета и проверки подписи. */
    fun looksLikeRoomLink(text: String): Boolean = fragment(text.trim()) != null

    fun parse(text: String, crypto: CryptoProvider, now: Long): RoomCheck {
        val trimmed = text.trim()
        // Length is capped before any decoding, which bounds work on pasted text.
        if (trimmed.length > MAX_LENGTH) return RoomCheck.Invalid(RoomLinkProblem.TOO_LONG)
        val fragment = fragment(trimmed)
            ?: return RoomCheck.Invalid(RoomLinkProblem.NOT_A_LINK)
        val packetBytes = try {
            // Invalid base64 throws IllegalArgumentException and becomes NOT_A_LINK.
            base64Codec.decode(fragment)
        } catch (e: IllegalArgumentException) {
            return RoomCheck.Invalid(RoomLinkProblem.NOT_A_LINK)
        }
        val packet = try {
            Packet.decode(packetBytes)
        } catch (e: ProtocolException) {
            // Only an unknown packet type maps to NOT_A_ROOM. Every other decode error is
            // MALFORMED.
            return RoomCheck.Invalid(
                if (e.error == ProtocolError.UNKNOWN_PACKET_TYPE)
                    RoomLinkProblem.NOT_A_ROOM else RoomLinkProblem.MALFORMED,
            )
        }
        // An expired room is returned as Valid with expired = true; the caller decides what to do
        // with it.
        return when (val check = RoomAnnouncement.verify(crypto, packet, now)) {
            is RoomCheck.Valid -> RoomCheck.Valid(check.announcement, check.announcement.expired(now))
            is RoomCheck.Invalid -> check
        }
    }

    /** Потолок длины ссылки (после `trim()`). */
    const val MAX_LENGTH = 3200
}
