/*
 * Composable content for one chat row inside the swipe container. It remembers two click handlers:
 * one passes the summary to setActions with the actions state, and one opens the chat by contact
 * key. It then draws ChatRow with them. The handlers are kept in the composer's slots, so repeated
 * recompositions reuse the same instances instead of allocating new ones.
 */
package app.hop.android.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class ChatSwipeContent(private val s: app.hop.android.model.ChatSummary, private val onOpen: (String) -> Unit, private val actions: androidx.compose.runtime.MutableState<app.hop.android.model.ChatSummary?>) : Function2<Composer, Int, kotlin.Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    sourceInformation(composer, "C165@8503L15,165@8520L25,165@8478L67:ChatsScreen.kt#7xn4ci")
    // The low two bits of changed equal 2 when the caller reports nothing changed. In that case
    // the body is skipped unless the lowest bit forces it to run.
    if (composer.shouldExecute((changed and 0x0003) != 2, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-1813286862, changed, -1, "app.hop.android.ui.screens.ChatsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ChatsScreen.kt:165)")
      }
      // Click handlers are remembered and only rebuilt when what they capture changes.
      sourceInformationMarkerStart(composer, 1188048673, "CC(remember):ChatsScreen.kt#9igjgp")
      // Only the summary instance is checked here, and the actions holder is not part of this key.
      val summaryChanged = composer.changedInstance(s)
      var showActions = composer.rememberedValue()
      if (summaryChanged || showActions === Composer.Empty) {
        showActions = ShowActions(s, actions)
        composer.updateRememberedValue(showActions)
      }
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, 1188049227, "CC(remember):ChatsScreen.kt#9igjgp")
      // The non-short-circuit or makes both checks run every time, so each one records its current
      // value in the composer. With || a true first check would leave the summary's slot holding a
      // stale value.
      val openChanged = composer.changed(onOpen) or composer.changedInstance(s)
      var openChat = composer.rememberedValue()
      if (openChanged || openChat === Composer.Empty) {
        openChat = ChatOpenClick(onOpen, s)
        composer.updateRememberedValue(openChat)
      }
      sourceInformationMarkerEnd(composer)
      // Remembered values come back untyped, so they are cast to click lambdas before being handed
      // to ChatRow.
      ChatRow(s, showActions as () -> Unit, openChat as () -> Unit, composer, 0, 0)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
