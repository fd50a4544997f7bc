package app.hop.android.ui

import app.hop.android.ui.components.Tab
import app.hop.android.ui.screens.YouPage

/**
 * Encodes each tab's back stack as short strings and back.
 *
 * One string per tab (in [Tab.entries] order): the tab name followed by
 * `encode(route)` for every route in its stack, joined by [SEP].
 */
object RouteCodec {
    /**
     * Any encoded route containing this character would split into extra parts in decodeStacks, so
     * route parameters must never include it.
     */
    private const val SEP = '\u0001'

    fun encode(r: Route): String = when (r) {
        Route.Root -> "root"
        is Route.Network -> "net:" + (r.select ?: "")
        Route.NewChat -> "new"
        Route.Requests -> "requests"
        is Route.Conversation -> "chat:" + r.peer
        Route.Blocked -> "blocked"
        Route.Dev -> "dev"
        Route.DevTest -> "devtest"
        is Route.SosCompass -> "compass:" + r.sender
        Route.Internet -> "internet"
        Route.PartnerAccount -> "partner"
        Route.VoiceRoom -> "voice"
        Route.RoomsAll -> "rooms"
        Route.RoomQr -> "roomqr"
        Route.RoomCompass -> "roomcompass"
        Route.ShareApp -> "shareapp"
        Route.Updates -> "updates"
        is Route.You -> "you:" + r.page.name
    }

    fun decode(s: String): Route? = when {
        s == "root" -> Route.Root
        // An empty selection encodes as a bare "net:" and decodes back to null, so null
        // round-trips.
        s.startsWith("net:") -> Route.Network(s.removePrefix("net:").ifEmpty { null })
        s == "new" -> Route.NewChat
        s == "requests" -> Route.Requests
        // An empty peer gives null, which decodeStacks drops from the stack.
        s.startsWith("chat:") -> s.removePrefix("chat:").ifEmpty { null }?.let { Route.Conversation(it) }
        s == "blocked" -> Route.Blocked
        s == "dev" -> Route.Dev
        s == "devtest" -> Route.DevTest
        s.startsWith("compass:") -> s.removePrefix("compass:").ifEmpty { null }?.let { Route.SosCompass(it) }
        s == "internet" -> Route.Internet
        s == "partner" -> Route.PartnerAccount
        s == "voice" -> Route.VoiceRoom
        s == "rooms" -> Route.RoomsAll
        s == "roomqr" -> Route.RoomQr
        s == "roomcompass" -> Route.RoomCompass
        s == "shareapp" -> Route.ShareApp
        s == "updates" -> Route.Updates
        // An unknown page name, such as one no longer in YouPage, gives null and is dropped.
        s.startsWith("you:") -> YouPage.entries.firstOrNull { it.name == s.removePrefix("you:") }?.let { Route.You(it) }
        else -> null
    }

    /**
     * Always returns one string per tab; a tab missing from the map encodes as its name alone and
     * later falls back to Root.
     */
    fun encodeStacks(stacks: Map<Tab, List<Route>>): ArrayList<String> =
        ArrayList(Tab.entries.map { tab ->
            (listOf(tab.name) + (stacks[tab] ?: emptyList()).map { encode(it) }).joinToString(SEP.toString())
        })

    fun decodeStacks(saved: List<String>): Map<Tab, List<Route>> {
        // With duplicate tab names, the last entry wins; names matching no tab are ignored.
        val byName = saved.associate { entry ->
            val parts = entry.split(SEP)
            parts.first() to parts.drop(1).mapNotNull { decode(it) }
        }
        // Every tab's stack starts at Root: anything saved before the first
        // Root is dropped, and a stack without one falls back to Root alone.
        return Tab.entries.associateWith { t ->
            val cleaned = (byName[t.name] ?: emptyList())
                .dropWhile { it != Route.Root }
            if (cleaned.isEmpty()) listOf(Route.Root) else cleaned
        }
    }
}
