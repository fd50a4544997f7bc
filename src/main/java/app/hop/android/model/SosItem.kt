package app.hop.android.model

import app.hop.core.model.GeoPoint
import app.hop.core.model.SenderTrust

/**
 * An SOS alert as the SOS feed shows it.
 */
data class SosItem(
  val id: String, val text: String?, val hops: Int, val atSec: Long, val cancelled: Boolean,
  /** The node the beacon came from; "" when unknown. */
  val senderNode: String = "",
  /** The publisher's GPS fix; null when it didn't share one. */
  val location: GeoPoint? = null,
  /** When the fix was taken (epoch ms); null when unknown. */
  val locatedAtMs: Long? = null,
  /**
   * Epoch sec of the origin's most recent update (null when unknown) and the origin's
   * self-reported battery percent (null = unreported).
   */
  val updatedAtSec: Long? = null,
  val batteryPct: Int? = null,
  // Authorship; `from` delegates to `author.shown`.
  val author: Author = Author("", SenderTrust.STRANGER, ""),
  /** Whether the alert was private. */
  val private: Boolean = false,
  /** The claimed key; "" when none. */
  val claimed: String = "",
) { val from: String get() = author.shown }
