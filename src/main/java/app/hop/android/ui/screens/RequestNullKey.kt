package app.hop.android.ui.screens

import app.hop.android.model.ChatSummary

// Default content type: none
object RequestNullKey : (ChatSummary) -> Any? {
    /**
     * Returns null for every summary, so all items share one content type.
     */
    override fun invoke(summary: ChatSummary): Nothing? = null
}
