package app.hop.android.voice.net

import kotlin.comparisons.compareValues

/** Oldest admission first: ascending by joinedAt. */
internal class JoinedAtComparator : Comparator<VoiceHost.Conn> {
    /**
     * Equal joinedAt values compare as 0, so a stable sort keeps their order.
     */
    override fun compare(
        a: VoiceHost.Conn,
        b: VoiceHost.Conn
    ): Int = compareValues(a.joinedAt, b.joinedAt)
}
