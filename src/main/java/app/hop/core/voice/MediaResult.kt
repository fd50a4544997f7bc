/*
 * Result of opening one media frame: its header fields and payload, or the rejection reason.
 */
package app.hop.core.voice

internal sealed interface MediaResult {

    class Frame(
        val sender: Int,
        val sequence: Long,
        val timestamp: Long,
        val epoch: Long,
        val payload: ByteArray
    ) : MediaResult

    class Rejected(val problem: VoiceProblem) : MediaResult
}
