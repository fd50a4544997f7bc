package app.hop.android.voice

/**
 * Błąd wejścia do pokoju — *kod*, nie gotowy tekst.
 */
enum class JoinError {
    /**
     * These are failure codes for joining; the text shown for each is derived from its code.
     */
    PASSWORD, LOCKED, FULL, HOTSPOT_FULL, WIFI_OFF, NO_WIFI_FOUND, WRONG_NETWORK, HOST_UNREACHABLE,
    NEARBY_WIFI_PERMISSION, P2P_ANDROID, OLD_ANDROID, CLOSED, IDENTITY, BLOCKED,
    QR_STALE, UPDATE_NEEDED, HOTSPOT_QR,
    TIMEOUT,
    WIFI_CONNECT_FAILED,
    TOO_FAST,
}
