/*
 * Holds which card is open, either a news message or a broadcast item, and its hidden state.
 */
package app.hop.android.ui.screens

import app.hop.android.model.BroadcastItem

private sealed class CardOpen {
    data class News(val msg: NewsMessage) : CardOpen()
    data class Broadcast(val item: BroadcastItem) : CardOpen()
}

private enum class Hidden {
    None,
    ThisSession,
    Permanently,
}
