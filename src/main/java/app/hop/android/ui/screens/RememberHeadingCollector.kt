package app.hop.android.ui.screens

import androidx.compose.runtime.ProduceStateScope
import app.hop.android.location.Heading
import kotlinx.coroutines.flow.FlowCollector

/** Feeds the collected [Heading]s into the produced state. */
private data class RememberHeadingCollector(private val scope: ProduceStateScope<Heading?>) :
  FlowCollector<Heading?> {
  override suspend fun emit(value: Heading?) {
    // Null passes through too, so the state can return to no heading.
    scope.value = value
  }
}
