package app.hop.android.ui.screens

import app.hop.android.model.ChatSummary

class RequestKeyLambda(
    private val key: (ChatSummary) -> Any,
    private val items: List<ChatSummary>,
) : (Int) -> Any {

    /**
     * Maps a list index to the per-summary value; p1 must index items.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
