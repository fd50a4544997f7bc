package app.hop.android.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.hop.android.model.RingNode
import app.hop.android.ui.components.Block
import app.hop.android.ui.components.BlockDivider
import app.hop.android.ui.components.staggerIn
import app.hop.android.ui.theme.Space
import kotlin.jvm.internal.Ref

/** One labelled block of [PersonRow]s, or nothing for an empty list. */
@Composable
private fun networkListSection(
    motion: Ref.IntRef,
    reduceMotion: Boolean,
    describe: (String) -> String,
    onSelect: (String) -> Unit,
    label: String,
    members: List<RingNode>,
) {
    // Returning before Block also leaves motion.element untouched, so an empty section uses no
    // stagger slot.
    if (members.isEmpty()) return // no headers floating over nothing
    // The shared counter is post-incremented, so each shown section animates at the next index
    // after the previous one.
    Block(
        label = label,
        modifier = Modifier.padding(top = Space.S16).staggerIn(motion.element++, reduceMotion),
    ) {
        // Dividers go only between rows, never above the first.
        members.forEachIndexed { i, node ->
            if (i > 0) BlockDivider()
            PersonRow(
                node = node,
                describe = describe,
                onClick = { onSelect(node.key) },
            )
        }
    }
}
