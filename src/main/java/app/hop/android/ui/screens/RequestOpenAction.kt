/*
 * When invoked, passes the key of the summary's contact to onOpen.
 */
package app.hop.android.ui.screens

import app.hop.android.model.ChatSummary

internal class RequestOpenAction(
    private val onOpen: (String) -> Unit,
    private val summary: ChatSummary,
) : () -> Unit {

    override fun invoke() = onOpen(summary.contact.key)
}
