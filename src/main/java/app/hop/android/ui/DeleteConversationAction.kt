/*
 * Lets HopController's conversation deletion be passed anywhere a (String) -> Unit callback is
 * accepted.
 */
package app.hop.android.ui

import app.hop.android.model.HopController

/** Bound reference to [HopController.deleteConversation]. */
internal class DeleteConversationAction(
    private val controller: HopController,
) : (String) -> Unit {
    override fun invoke(peer: String) = controller.deleteConversation(peer)
}
