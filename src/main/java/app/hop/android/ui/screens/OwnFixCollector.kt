package app.hop.android.ui.screens

import androidx.compose.runtime.ProduceStateScope
import app.hop.android.location.Fix
import kotlinx.coroutines.flow.FlowCollector

/** Feeds the collected [Fix]es into the produced state. */
private data class OwnFixCollector(private val scope: ProduceStateScope<Fix?>) : FlowCollector<Fix?> {
  override suspend fun emit(value: Fix?) {
    // A null fix is stored as is, clearing the previous position.
    scope.value = value
  }
}
