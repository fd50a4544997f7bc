/*
 * Draws one 84dp-wide tile for a verified contact, with an avatar, the name and a reach line. The
 * whole tile is one clickable button that hands the contact's key to onOpen. Its children's
 * semantics are replaced by the single label that VerifiedStripSemantics builds. Offline contacts
 * with no hop count are shown muted in both the avatar and the reach text.
 */
package app.hop.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.model.ContactUi
import app.hop.android.ui.components.NodeAvatar
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.HopColors

internal class VerifiedStripItemContent(
    private val items: List<ContactUi>,
    private val reduced: Boolean,
    private val onOpen: (String) -> Unit,
    private val colors: HopColors,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val p = items[index]
        // Muted only when both conditions hold. For example, hops = 2 while offline is not muted,
        // and neither is a null hop count while online.
        val muted = p.hops == null && !p.online
        val openTitle = tr("Napisz")
        // Remembered so the clickable modifier gets the same action instance until onOpen or the
        // contact changes. The semantics lambda below is keyed on the contact alone.
        val openAction = remember(onOpen, p) { VerifiedStripOpenAction(onOpen, p) }
        val itemSemantics = remember(p) { VerifiedStripSemantics(p) }
        Column(
            modifier = Modifier
                .listMotion(scope, reduced)
                .width(84.dp)
                .clip(RoundedCornerShape(16.dp))
                .clickable(
                    onClickLabel = openTitle,
                    role = Role.Button,
                    onClick = openAction,
                )
                .padding(horizontal = 0.dp, vertical = 8.dp)
                .clearAndSetSemantics(itemSemantics),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            NodeAvatar(name = p.name, size = 48.dp, verified = true, muted = muted)
            Spacer(Modifier.height(4.dp))
            Text(
                text = p.name,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                color = colors.inkPrimary,
                style = Hop.t.labelS,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The reach text turns tertiary when muted and cyan otherwise. Like the name, it is
            // cut to one line with an ellipsis.
            Text(
                text = stripReach(p),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                color = if (muted) colors.inkTertiary else colors.cyan,
                style = Hop.t.labelS,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
