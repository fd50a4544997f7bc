package app.hop.android.partner

/**
 * The network access of the partner feed, injectable so the transport can be
 * driven by a scripted server.
 *
 * [Response.NotModified] is a 304 — the stored feed is still the answer.
 */
interface PartnerGet {
    /**
     * GET [url], conditional on [etag] when given, refusing bodies over
     * [maxBytes] ([Response.TooLarge]). Network failure is [Response.Failed].
     */
    fun get(url: String, etag: String?, maxBytes: Int): Response

    /**
     * The fetcher maps each case to one Outcome, and only Ok can change its stored ETag. An Ok
     * body over maxBytes still becomes TooLarge there.
     */
    sealed interface Response {
        /** 200 with the body and its ETag (may be null). */
        data class Ok(val body: ByteArray, val etag: String?) : Response
        /** 304 — the caller's stored feed is current. */
        data object NotModified : Response
        /** Anything but 200/304, e.g. 404. */
        data class Status(val code: Int) : Response
        /** Connection refused, DNS failure, TLS failure, timeout. */
        data class Failed(val error: String) : Response
        /** The body exceeded the size limit. */
        data object TooLarge : Response
    }
}
