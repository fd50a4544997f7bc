package app.hop.transport.wifiaware

import java.util.HashMap
import java.util.LinkedHashMap

/**
 * Data-path state: the current path per peer, the `linkId` bindings to paths,
 * and the pending requests with the time each was made.
 *
 * Requests are capped against `paths + requested`, not `paths` alone, and a
 * pending request expires after [requestTimeoutMs].
 */
class DataPaths<P : Any, T : Any>(
    private val maxPaths: Int,
    private val requestTimeoutMs: Long,
) {
    private val paths = LinkedHashMap<P, T>()
    private val links = HashMap<String, Pair<P, T>>()
    private val requested = HashMap<P, Long>()

    val size: Int get() = paths.size

    fun pathOf(peer: P): T? = paths[peer]

    /**
     * Record a request for [peer] if it has neither a path nor a pending
     * request and the cap, counted over paths and pending requests, has room.
     */
    fun request(peer: P, nowMs: Long): Boolean {
        expire(nowMs)
        if (peer in paths || peer in requested) return false
        if (paths.size + requested.size >= maxPaths) return false
        requested[peer] = nowMs
        return true
    }

    /**
     * Settle the pending request for [peer]; false if it expired, was never
     * made, or the peer already has a path.
     */
    fun confirmed(peer: P, nowMs: Long): Boolean {
        expire(nowMs)
        return requested.remove(peer) != null && peer !in paths
    }

    /**
     * Take ownership of an open path. A peer's existing path is replaced and
     * returned in [Added.Ok]; a path for a new peer is refused at the cap.
     */
    fun add(peer: P, path: T): Added<T> {
        val existing = paths[peer]
        if (existing == null && paths.size >= maxPaths) return Added.Full
        paths[peer] = path
        requested.remove(peer)
        return Added.Ok(existing)
    }

    fun bind(linkId: String, peer: P, path: T): Boolean {
        if (paths[peer] !== path) return false
        links[linkId] = peer to path
        return true
    }

    /** Whether some `linkId` is bound to [path]. */
    fun hasLink(path: T): Boolean = links.values.any { (_, owner) -> owner === path }

    /**
     * The path for a disconnected `links` socket. Consuming the binding is the
     * race guard: a later disconnect for the same id finds nothing and cannot
     * retire whatever reuses the path.
     */
    fun linkDown(linkId: String): T? {
        val (peer, path) = links.remove(linkId) ?: return null
        if (paths[peer] === path) paths.remove(peer)
        return path
    }

    /**
     * A path died: forget it if it is still [peer]'s current path, and drop and
     * return the link id bound to it, if any.
     */
    fun remove(peer: P, path: T): String? {
        if (paths[peer] === path) paths.remove(peer)
        return unbind(path)
    }

    fun clear(): List<T> = paths.values.toList().also {
        paths.clear()
        links.clear()
        requested.clear()
    }

    private fun unbind(path: T): String? =
        links.entries.find { it.value.second === path }?.key?.also(links::remove)

    private fun expire(nowMs: Long) {
        requested.entries.removeAll { (_, sentMs) -> nowMs - sentMs >= requestTimeoutMs }
    }

    sealed interface Added<out T> {
        /** At capacity; the path was not taken. */
        data object Full : Added<Nothing>
        data class Ok<out T>(val replaced: T?) : Added<T>
    }
}
