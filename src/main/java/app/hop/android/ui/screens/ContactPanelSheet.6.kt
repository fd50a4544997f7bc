/*
 * Renders the expanded area of a contact panel. The area animates between showing nothing and
 * showing a nickname editor. It can also show a hint with a button that turns on nearby alerts.
 * Expanded chooses what to show from the Expand value and passes onSetNickname down to
 * NicknameEditor. NicknameEditor keeps a local draft and reports it only when a button is pressed.
 */
package app.hop.android.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.animation.using
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.model.ContactUi
import app.hop.android.ui.components.PrimaryButton
import app.hop.android.ui.components.SecondaryButton
import app.hop.android.ui.components.TextAction
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space
import app.hop.android.verify.ContactPanel

@Composable
private fun Expanded(
  expand: Expand,
  ui: ContactUi,
  model: ContactPanel.Model,
  suppressToggle: Boolean,
  onSetNickname: (String?) -> Unit,
  onEnableNearby: () -> Unit,
) {
  val c = Hop.c
  val reduced = Hop.motion.reduced
  // Remembered with reduced as its key, so the transition is rebuilt only when the reduced-motion
  // setting changes. With reduced motion there is a plain 120 ms fade and the size snaps at once.
  // Otherwise the fade is delayed 60 ms, the content scales in from 0.96 and the size follows a
  // spring.
  val spec: AnimatedContentTransitionScope<Expand>.() -> ContentTransform = remember(reduced) {
    {
      (if (reduced) fadeIn(animationSpec = tween(120))
      else fadeIn(tween(200, delayMillis = 60)) + scaleIn(spring(0.8f, 420f), initialScale = 0.96f)) togetherWith
        fadeOut(tween(100)) using
        // clip = false lets the scaled content draw outside the container while the container
        // resizes.
        SizeTransform(clip = false) { _, _ ->
          if (reduced) tween(0) else spring(0.9f, 400f)
        }
    }
  }
  AnimatedContent(targetState = expand, transitionSpec = spec, label = "panel-expand") { e ->
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      when (e) {
        // NONE adds nothing here, so only the nearby hint is left, and only if its condition
        // holds.
        Expand.NONE -> Unit
        Expand.NICKNAME -> {
          Spacer(Modifier.height(Space.s16)); NicknameEditor(ui, onSetNickname)
        }
      }
      // The hint sits inside the animated column, so it moves along with every expand change. It
      // is hidden when the contact is muted for nearby or the caller suppresses it.
      if (model.nearbyToggle && !ui.nearbyMuted && !suppressToggle) {
        Spacer(Modifier.height(Space.s12))
        Text(
          tr("Działa, gdy w Ty → Prywatność włączysz „Powiadom, gdy znajomy pojawi się w pobliżu”."),
          Modifier.fillMaxWidth(),
          color = c.amber,
          textAlign = TextAlign.Center,
          style = Hop.t.bodyS
        )
        TextAction(
          tr("Włącz"), onClick = onEnableNearby,
          color = c.cyan, modifier = Modifier.align(Alignment.CenterHorizontally)
        )
      }
    }
  }
}

@Composable
private fun NicknameEditor(ui: ContactUi, onSetNickname: (String?) -> Unit) {
  val c = Hop.c
  // The keys reset the draft to the saved nickname, or to empty when there is none, whenever the
  // contact or its saved nickname changes. Any unsaved edits are lost at that point.
  var draft by remember(ui.key, ui.nickname) { mutableStateOf(ui.nickname ?: "") }
  Field(
    tr("Pseudonim (widzisz go tylko Ty)"),
    draft,
    40,
  ) { s -> draft = s }
  Spacer(Modifier.height(4.dp))
  Text(
    tr("Pseudonim zostaje na tym telefonie i zastępuje imię tej osoby w HOP. Prawdziwa nazwa jest zawsze tutaj."),
    color = c.inkTertiary,
    style = Hop.t.bodyS
  )
  Spacer(Modifier.height(Space.s8))
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
    // The remove button appears only when a nickname is saved, and it reports null. Save reports
    // the draft exactly as typed, even when it is empty.
    if (ui.nickname != null) {
      SecondaryButton(
        tr("Usuń pseudonim"),
        onClick = { onSetNickname(null) },
        modifier = Modifier.weight(1f)
      )
    }
    PrimaryButton(
      tr("Zapisz"), onClick = { onSetNickname(draft) }, modifier = Modifier.weight(1f)
    )
  }
}
