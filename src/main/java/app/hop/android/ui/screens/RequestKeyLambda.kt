package app.hop.android.ui.screens

import app.hop.android.model.ChatSummary

class RequestKeyLambda(
    private val key: (ChatSummary) -> Any,
    private val items: List<ChatSummary>,
) : (Int) -> Any {

    /**
     * Maps a list index to the per-summary value; index must index items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
