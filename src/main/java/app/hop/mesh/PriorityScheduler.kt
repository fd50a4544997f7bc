package app.hop.mesh

import kotlin.collections.ArrayDeque

/**
 * Multi-level queue with starvation control.
 *
 * Ranks 0 (highest) .. [ranks]-1 (bulk). Within a rank order is FIFO.
 *
 * Two layers keep critical items prompt without starving bulk:
 *  - every [fairnessEvery]-th pick below rank 0 takes the oldest waiting
 *    queue head, so low ranks cannot wait behind an arbitrarily long
 *    stream of higher ones;
 *  - an item's effective rank drops by one per [agingMs] waiting (aging),
 *    never below rank 1.
 */
class PriorityScheduler<T>(
    private val ranks: Int = 5,
    private val agingMs: Long = 10_000,
    private val fairnessEvery: Int = 8,
    /** After this many consecutive rank-0 picks with others waiting, one
     *  non-rank-0 pick is forced. */
    private val emergencyRun: Int = 8,
) {
    private class Entry<T>(val item: T, val rank: Int, val enqueuedAt: Long)

    private val queues = List(ranks) { ArrayDeque<Entry<T>>() }
    private var picks = 0L
    private var emergencyInARow = 0

    val size: Int get() = queues.sumOf { it.size }
    val isEmpty: Boolean get() = queues.all { it.isEmpty() }

    fun enqueue(item: T, rank: Int, now: Long) {
        // An out-of-range rank throws IllegalArgumentException.
        require(rank in 0 until ranks) { "rank $rank out of range" }
        queues[rank].addLast(Entry(item, rank, now))
    }

    fun poll(now: Long): T? {
        if (isEmpty) return null

        val otherWaiting = (1 until ranks).any { queues[it].isNotEmpty() }
        // With emergencyRun 8 and lower ranks waiting, the ninth straight pick goes below rank 0.
        // When rank 0 is alone, it is always served.
        if (queues[0].isNotEmpty() && (emergencyInARow < emergencyRun || !otherWaiting)) {
            emergencyInARow++
            return queues[0].removeFirst().item
        }
        emergencyInARow = 0

        picks++
        val nonEmpty = queues.drop(1).filter { it.isNotEmpty() }
        // picks counts only non-rank-0 picks, so every 8th of those goes to the oldest head.
        val chosen = if (picks % fairnessEvery == 0L) {
            nonEmpty.minBy { it.first().enqueuedAt }
        } else {
            // tiebreak: the higher-priority rank inside the same effective rank
            nonEmpty.minBy { effectiveRank(it.first(), now) * ranks + it.first().rank }
        }
        return chosen.removeFirst().item
    }

    private fun effectiveRank(e: Entry<T>, now: Long): Long =
        (e.rank - (now - e.enqueuedAt) / agingMs).coerceAtLeast(1)

    fun clear(): List<T> {
        val out = queues.flatMap { q -> q.map { it.item } }
        queues.forEach { it.clear() }
        return out
    }
}
