package app.hop.android.ui.screens

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState

/**
 * Re-reads the location access whenever a broadcast arrives, rather than only
 * when asked to.
 */
class LocationAccessReceiver(
  private val state: MutableState<LocationAccess>,
  private val context: Context,
) : BroadcastReceiver() {
  override fun onReceive(receivedContext: Context, intent: Intent) {
    // Reads through the context given at construction; the broadcast's own context and intent go
    // unused.
    state.value = readLocationAccess(context)
  }
}
