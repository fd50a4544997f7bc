/*
 * Draws one entry of a lazy chat list. It fetches the summary at the given index and lays out a
 * column using the modifier from listMotion. Inside the column it places a swipe-to-delete
 * container and an inset divider. The swipe's delete action is a remembered ShowConfirm, which
 * passes the summary to setConfirm. The row content is a ChatSwipeContent built from the same
 * summary, onOpen and actions state. Every group, node and marker opened here is closed in reverse
 * order before returning, which keeps the composer's slot table in step.
 */
package app.hop.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.currentCompositeKeyHash
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp
import app.hop.android.ui.components.Hairline

class ItemsContent(private val items: kotlin.collections.List<app.hop.android.model.ChatSummary>, private val reduced: Boolean, private val confirm: androidx.compose.runtime.MutableState<app.hop.android.model.ChatSummary?>, private val onOpen: (String) -> kotlin.Unit, private val actions: androidx.compose.runtime.MutableState<app.hop.android.model.ChatSummary?>) : Function4<LazyItemScope, Int, Composer, Int, kotlin.Unit> {
  override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
    sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
    var dirty: Int = changed
    // Bits 0x6 describe itemScope. If the caller left them at 0, the composer is asked and yields
    // 4 when the scope differs from the last composition and 2 when it is the same.
    if ((changed and 0x0006) == 0) {
      dirty = dirty or (if (composer.changed(itemScope)) 4 else 2)
    }
    // Index works the same way in bits 0x30: 32 when changed and 16 when not, so an index moving
    // from 3 to 4 adds 32.
    if ((changed and 0x0030) == 0) {
      dirty = dirty or (if (composer.changed(index)) 32 else 16)
    }
    // The body is skipped only when the masked value is exactly 0x92. For example, changed 0x80
    // with scope and index unchanged gives 0x92 and skips, while a changed scope gives 0x94 and
    // runs.
    if (composer.shouldExecute((dirty and 0x0093) != 0x0092, dirty and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
      }
      // Index must lie within items, or get throws.
      val summary = items.get(index)
      // Groups this item's body so its slots are replaced as a whole; endReplaceGroup below closes
      // it.
      composer.startReplaceGroup(164867941)
      sourceInformation(composer, "C*164@8369L258:ChatsScreen.kt#7xn4ci")
      val modifier = listMotion(Modifier, itemScope, reduced)
      // One chat entry: a column holding the swipe-to-delete row and an inset divider.
      sourceInformationMarkerStart(composer, -483455358, "CC(Column)P(2,3,1)87@4442L61,88@4508L133:Column.kt#2w3rfo")
      val measurePolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
      sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3206L23,82@3357L359:Layout.kt#80mrfh")
      val compositeKeyHash = currentCompositeKeyHash(composer, 0)
      val localMap = composer.currentCompositionLocalMap
      val materialized = composer.materializeModifier(modifier)
      val constructor = ComposeUiNode.Constructor
      sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)355@14017L9:Composables.kt#9igjgp")
      // Building a node needs an Applier; invalidApplier is called otherwise.
      if (composer.applier !is Applier<*>) {
        invalidApplier()
      }
      composer.startReusableNode()
      // The first composition creates a fresh layout node, and later passes reuse the one already
      // recorded.
      if (composer.inserting) {
        composer.createNode(constructor)
      } else {
        composer.useNode()
      }
      val updater = Updater<ComposeUiNode>(composer)
      updater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
      updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
      val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
      // The key hash is pushed to the node only on insert or when it differs from the remembered
      // one, which avoids redundant updates.
      if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
        composer.updateRememberedValue(compositeKeyHash)
        composer.apply(compositeKeyHash, setCompositeKeyHash)
      }
      updater.set(materialized, ComposeUiNode.SetModifier)
      sourceInformationMarkerStart(composer, -384672921, "C89@4556L9:Column.kt#2w3rfo")
      sourceInformationMarkerStart(composer, -470882450, "C165@8459L15,165@8476L71,165@8434L113,166@8568L41:ChatsScreen.kt#7xn4ci")
      sourceInformationMarkerStart(composer, 1647378869, "CC(remember):ChatsScreen.kt#9igjgp")
      // The confirm handler is rebuilt only when the summary instance changes.
      val summaryChanged = composer.changedInstance(summary)
      var showConfirm = composer.rememberedValue()
      if (summaryChanged || showConfirm === Composer.Empty) {
        showConfirm = ShowConfirm(summary, confirm)
        composer.updateRememberedValue(showConfirm)
      }
      sourceInformationMarkerEnd(composer)
      // The row content is wrapped by rememberComposableLambda under a fixed key, so one lambda
      // instance persists across recompositions while its ChatSwipeContent is refreshed.
      SwipeToDelete(showConfirm as () -> Unit, rememberComposableLambda(-1813286862, true, ChatSwipeContent(summary, onOpen, actions), composer, 54), composer, 48)
      // Divider inset 76 dp from the start edge.
      Hairline(Modifier.padding(start = 76.dp), Color(0UL), composer, 6, 2)
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerEnd(composer)
      // Closes the layout node begun by startReusableNode. The marker ends around it must match
      // their starts in number.
      composer.endNode()
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerEnd(composer)
      // Pairs with startReplaceGroup above.
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Nothing changed, so the item's previous output is kept.
      composer.skipToGroupEnd()
    }
  }
}
