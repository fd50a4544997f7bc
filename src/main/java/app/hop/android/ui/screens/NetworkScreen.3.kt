package app.hop.android.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import app.hop.android.model.HopUiState
import app.hop.android.model.RingNode
import app.hop.android.ui.orbit.RoutePlan
import app.hop.android.ui.theme.Hop

private fun networkScreenKey(state: MutableState<String?>): String? = state.value

private fun networkScreenNode(state: MutableState<RingNode?>): RingNode? = state.value

private fun networkScreenFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setNetworkScreenFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Shows the relay or person card for the target node, falling back to the last shown node. */
@Composable
private fun NodeCardContent(
    target: RingNode?,
    state: HopUiState,
    shown: MutableState<RingNode?>,
    plan: RoutePlan?,
    onOpenTalk: (String) -> Unit,
    selectedKey: MutableState<String?>,
) {
    // When target is null the last shown node is drawn instead; if that is null too, nothing is
    // drawn.
    val node = target ?: shown.value ?: return
    if (node.relay) {
        RelayCard(state, node) { selectedKey.value = null }
    } else {
        // A missing route plan is replaced by RoutePlan.none for this node.
        PersonCard(
            state,
            node,
            plan ?: RoutePlan.none(node),
            { selectedKey.value = null },
            {
                // Clears the selection as dismissing does, then opens the talk for this node's
                // key.
                selectedKey.value = null
                onOpenTalk(node.key)
            },
        )
    }
}

@Composable
private fun CardOverlay(
    visible: Boolean,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    // Enter slides in from half the content's height, e.g. 200 px for a 400 px card. Exit uses
    // shorter timings than enter (220/180 ms against 320/220 ms), so hiding is quicker than
    // showing.
    val enter = slideInVertically(tween(Hop.motion.ms(320)), initialOffsetY = { it / 2 }) + fadeIn(tween(Hop.motion.ms(220)))
    val exit = slideOutVertically(tween(Hop.motion.ms(220)), targetOffsetY = { it / 2 }) + fadeOut(tween(Hop.motion.ms(180)))
    AnimatedVisibility(visible = visible, modifier = modifier, enter = enter, exit = exit) {
        content()
    }
}
