/*
 * Defines the closed set of screen destinations, so a when over Route can be exhaustive; those
 * needing arguments are data classes, the others singletons.
 */
package app.hop.android.ui

import app.hop.android.ui.screens.YouPage

/** A screen pushed onto a tab's stack. */
sealed interface Route {
    /**
     * Value equality: Conversation routes for the same peer compare equal.
     */
    data class Conversation(val peer: String) : Route
    data class You(val page: YouPage) : Route
    data object PartnerAccount : Route
    data object VoiceRoom : Route
    data object NewChat : Route
    data object Dev : Route
    data object DevTest : Route
    data object Root : Route
    data object Internet : Route
    data object Blocked : Route
    data object Requests : Route
    /**
     * Omitting select gives null, so Network() equals Network(null).
     */
    data class Network(val select: String? = null) : Route
    data object Updates : Route
    data object ShareApp : Route
    data object RoomCompass : Route
    data object RoomQr : Route
    data object RoomsAll : Route
    data class SosCompass(val sender: String) : Route
}
