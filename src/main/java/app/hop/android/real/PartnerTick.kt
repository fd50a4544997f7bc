package app.hop.android.real

import app.hop.core.partner.FeedCheck
import app.hop.runtime.MeshRuntime

// Hands a received partner feed to the engine and returns its check result.
internal suspend fun acceptPartnerFeed(
    runtime: MeshRuntime,
    feed: ByteArray,
): FeedCheck = runtime.call { it.acceptPartnerFeed(feed) }
