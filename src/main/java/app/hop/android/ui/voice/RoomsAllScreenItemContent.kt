/*
 * Renders one row of the rooms list: it takes the room at the index, draws a RoomRow that is
 * enabled only when supported and passes joins through with that room, then adds a Hairline
 * divider.
 */
package app.hop.android.ui.voice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.hop.android.ui.components.Hairline
import app.hop.android.voice.RoomItem

internal class RoomsAllScreenItemContent(
  private val items: List<RoomItem>,
  private val supported: Boolean,
  private val onJoin: (RoomItem) -> Unit,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val room: RoomItem = items[index]
    RoomRow(r = room, enabled = supported, onJoin = {
        onJoin(room)
    })
    Hairline()
  }
}
