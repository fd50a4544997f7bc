package app.hop.android.partner

import app.hop.android.InternetMode
import app.hop.core.partner.FeedCheck
import app.hop.core.partner.PartnerProblem

/**
 * The feed transport: [maybeFetch] asks [FeedPolicy] whether a fetch is due,
 * [fetch] GETs the feed URL conditionally (`If-None-Match`, none the first
 * time) and hands the bytes to the caller's accept function. An accepted feed
 * or a stale-sequence refusal keeps the new ETag; any other refusal clears it.
 */
class PartnerFeedFetcher(
    private val http: PartnerGet,
    private val url: String = FEED_URL,
    private val built: Boolean = FeedPolicy.built,
) {
    /** Last captured `ETag`, for the next conditional request. */
    var etag: String? = null
        private set

    /** `nowMs` of the most recent attempt, success or not. */
    var lastAttemptMs: Long? = null
        private set

    /** The most recent poll's result. */
    var lastOutcome: Outcome? = null
        private set

    sealed interface Outcome {
        /** A new feed was fetched and accepted. */
        data object Accepted : Outcome
        /** 304 — the stored feed is still current. */
        data object NotModified : Outcome
        /** Arrived but was refused; named exactly. */
        data class Refused(val problem: PartnerProblem) : Outcome
        /** Transport-level failure (DNS, TLS, timeout). */
        data class Network(val error: String) : Outcome
        /** HTTP status other than 200/304. */
        data class Http(val code: Int) : Outcome
        /** Over the size cap. */
        data object TooLarge : Outcome
    }

    /**
     * Runs one poll if [FeedPolicy] wants one, else returns null.
     */
    suspend fun maybeFetch(
        mode: InternetMode,
        adsOn: Boolean,
        foreground: Boolean,
        nowMs: Long,
        accept: suspend (ByteArray) -> FeedCheck,
    ): Outcome? {
        // When this returns null, no attempt is recorded, so lastAttemptMs and lastOutcome keep
        // their previous values.
        if (!FeedPolicy.shouldFetch(mode, adsOn, foreground, lastAttemptMs, nowMs, built)) {
            return null
        }
        return fetch(nowMs, accept)
    }

    /** One conditional poll, unconditionally. */
    suspend fun fetch(nowMs: Long, accept: suspend (ByteArray) -> FeedCheck): Outcome {
        // Recorded before the request so that failed polls also count toward FeedPolicy's spacing.
        // If get or accept throws, this stays set while lastOutcome still holds the previous poll.
        lastAttemptMs = nowMs
        // 256 KiB cap on the feed body
        val outcome = when (val response = http.get(url, etag, 262144)) {
            is PartnerGet.Response.Ok -> when {
                // Checked again here in case a PartnerGet returns more than the cap it was given;
                // 262144 is 256 × 1024.
                response.body.size > 262144 -> Outcome.TooLarge
                else -> when (val check = accept(response.body)) {
                    is FeedCheck.Valid -> {
                        // A null ETag here makes the next request unconditional.
                        etag = response.etag
                        Outcome.Accepted
                    }
                    is FeedCheck.Invalid -> {
                        // A stale sequence keeps the new ETag; any other refusal drops it.
                        etag = if (check.problem == PartnerProblem.STALE_SEQUENCE) response.etag else null
                        Outcome.Refused(check.problem)
                    }
                }
            }
            // Not-modified, status, network and size failures leave the ETag as it was, so the
            // next poll stays conditional.
            PartnerGet.Response.NotModified -> Outcome.NotModified
            PartnerGet.Response.TooLarge -> Outcome.TooLarge
            is PartnerGet.Response.Status -> Outcome.Http(response.code)
            is PartnerGet.Response.Failed -> Outcome.Network(response.error)
        }
        lastOutcome = outcome
        return outcome
    }

    /** Clears the ETag. */
    fun reset() {
        // The next fetch then sends no If-None-Match and gets the full body.
        etag = null
    }

    companion object {
        const val BASE = "https://partner.example"
        const val FEED_URL = "$BASE/v1/feed"

        /** URL of the logo with the given hash. */
        fun logoUrl(hashHex: String) = "$BASE/v1/logo/$hashHex"
    }
}
