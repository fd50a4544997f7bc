package app.hop.android.ui.screens

import app.hop.core.protocol.ProfileCard

/** The result of a scan: a card that was added, or a problem to report. */
internal sealed interface ScanOutcome {
  data class Problem(val message: String) : ScanOutcome

  /**
   * Added covers both verified and unverified cards; the flag tells them apart.
   */
  data class Added(val card: ProfileCard, val verified: Boolean) : ScanOutcome
}
