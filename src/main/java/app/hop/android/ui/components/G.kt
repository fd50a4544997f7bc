/*
 * Names the icon glyphs as enum constants, grouped by line roughly by theme: mesh states, tabs,
 * actions, message states, media and device controls.
 */
package app.hop.android.ui.components

/** Icon glyphs. */
enum class G {
    /**
     * Ordinals follow declaration order, so inserting a constant shifts the ordinal of every later
     * one.
     */
    MESH_ACTIVE, MESH_SEARCHING, MESH_NOBODY,
    CHATS, NEARBY, YOU,
    BACK, SEND, PLUS, CHEVRON, MORE, CLOSE,
    PEN, QR, SCAN, LOCK, LOCK_OPEN, INFO, ALARM,
    WAITING, IN_MESH, FORWARDING, DELIVERED, EXPIRED,
    CHECK, PAUSE, PLAY, RESTART,
    PHOTO, TIMER, REPLY, COPY, TRASH, PIN,
    COMPASS, PARTNER, WARNING,
    GLOBE, LINK, PHONE, ROOM_BROADCAST, ROOM_PTT,
    MIC, MIC_OFF, HEADPHONES,
    SPEAKER, SPEAKER_OFF, BATTERY, WIFI, PRINT, SHARE,
    EYE,
    FULLSCREEN,
    NFC,
}
