package app.hop.android.real

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import app.hop.android.AppPrefs
import app.hop.android.InternetMode
import app.hop.android.model.HopController
import app.hop.android.model.timeLabel
import app.hop.core.model.TransportKind
import app.hop.runtime.MeshRuntime
import app.hop.runtime.TransportHealth
import app.hop.transport.lan.LanTransport
import java.net.InetSocketAddress
import kotlin.collections.ArrayDeque

class RealController(internal val context: Context) : HopController {

    internal val prefs = AppPrefs(context)
    // The internet transport; its relay may be unset.
    private val internet = InternetTransport(context)

    internal val blocked: Set<String> = emptySet()

    // One status line per transport, rebuilt by [checkHealth].
    @Volatile
    private var transportHealth: List<String>? = null

    @Volatile
    private var lastRecovery: String? = null

    private val log = ArrayDeque<String>()

    @Volatile
    internal var runtime: MeshRuntime? = null

    internal var lan: LanTransport? = null

    // Decides what each recovery [LinkRecovery.Trigger] should do; this class
    // only executes the resulting [LinkRecovery.Plan] against the runtime.
    private val linkRecovery = LinkRecovery()

    // Last default-network handle and blocked status, written from the
    // network callback and read anywhere.
    @Volatile
    private var defaultNetwork: Long? = null
    @Volatile
    private var networkBlocked = false

    /**
     * Runs one recovery step for [trigger]: redial, probe or kick the relay,
     * refresh the LAN socket, check the transports and restart the broken
     * restartable ones, as the [LinkRecovery] plan says. Every non-periodic
     * run is logged and recorded in `lastRecovery`; a periodic run is only
     * logged when it restarted something.
     */
    internal suspend fun recoverNow(trigger: LinkRecovery.Trigger) {
        // Without a runtime there is nothing to recover, so the call does nothing and logs
        // nothing.
        val rt = runtime ?: return
        val now = System.currentTimeMillis()
        // A null plan skips the whole run, including the log line and lastRecovery.
        val plan = linkRecovery.plan(trigger, now) ?: return
        val passive = trigger == LinkRecovery.Trigger.PERIODIC

        val actions = mutableListOf<String>()
        val relay = internet
        if (prefs.state.value.internetMode != InternetMode.OFF && relay.relay != null) {
            // Only the first matching branch runs, so a redial takes precedence over a probe or a
            // kick.
            when {
                plan.redialRelay -> {
                    relay.redial(1000L)
                    actions += "relay redial"
                }
                relay.connected && plan.probeRelay -> {
                    // Only internet links are probed, and the action is reported only when at
                    // least one link was probed.
                    if (rt.probeLinks(15_000L, 10_000L) { it == TransportKind.INTERNET } > 0) {
                        actions += "relay probe"
                    }
                }
                // Not connected: dial right away instead of waiting.
                !relay.connected && plan.kickRelay -> {
                    relay.kick()
                    actions += "relay dial now"
                }
            }
        }
        if (plan.refreshLan) {
            lan?.refresh()
            actions += "lan refresh"
        }
        if (plan.checkRadios) {
            checkTransports()
            val restarted = checkHealth(rt, now)
            if (restarted.isNotEmpty()) actions += "restart ${restarted.joinToString(", ")}"
        }
        // A periodic run that did nothing is not reported.
        if (passive && actions.isEmpty()) return

        // A non-periodic run that changed nothing still records a fixed summary line.
        val summary = actions.ifEmpty { listOf("wszystko dzia\u0142a") }.joinToString(", ")
        val line = "odzyskiwanie ($trigger): $summary"
        lastRecovery = "${timeLabel(now())} $line"
        if (passive) {
            // Periodic runs only reach the in-app log when they restarted a transport.
            if (actions.any { it.startsWith("restart") }) addLog(line)
        } else {
            addLog(line)
        }
        Log.i(TAG, line)
    }

    /**
     * Asks every transport for its health, restarts the running restartable
     * ones that are due for a restart, rebuilds [transportHealth] and returns
     * the ids of the restarted transports.
     */
    private suspend fun checkHealth(rt: MeshRuntime, now: Long): List<String> {
        // A health() call that throws counts as unhealthy, with the exception class name as its
        // detail.
        val results = rt.call { _ ->
            rt.transportManager.transports.map { transport ->
                val health = runCatching { transport.health() }
                    .getOrElse { e -> TransportHealth(false, "health() threw ${e.javaClass.simpleName}") }
                transport to health
            }
        }
        // Only running restartable transports whose inner transport is available can be restarted,
        // and restartDue decides when each one is due.
        val sick = results.filter { (transport, health) ->
            transport is RestartableTransport && transport.running && transport.innerAvailable() &&
                linkRecovery.restartDue(transport.id, health.healthy, now)
        }.map { it.first as RestartableTransport }
        // Restarts run after every health check has finished, so no restart can affect another
        // transport's result.
        if (sick.isNotEmpty()) rt.call { sick.forEach { it.restart() } }
        transportHealth = results.map { (transport, health) ->
            val lastRx = rt.transportManager.activity(transport.id)?.lastRxAt?.takeIf { it > 0L }
            val restarts = linkRecovery.restartCount(transport.id).takeIf { it > 0 }
            // The internet transport reports its own detail instead of the one from its health
            // result.
            val detail = if (transport === internet) internet.detail() else health.detail
            buildString {
                append(transport.id)
                append(" [")
                // Non-restartable transports are always shown as "on".
                append(if (transport is RestartableTransport && !transport.running) "off" else "on")
                if (!health.healthy) append(" BROKEN")
                append("] ")
                // Whole seconds, truncated; for example, 42_500 ms since the last receive shows
                // "rx 42s ago".
                append(lastRx?.let { "rx ${(now - it) / 1000}s ago" } ?: "rx never")
                if (restarts != null) append(" \u00b7 restarts $restarts")
                append(" \u00b7 ")
                append(detail)
            }
        }
        return sick.map { it.id }
    }

    /**
     * Watches the device default network and starts a recovery when a default
     * network first appears, when it changes, and when background traffic is
     * allowed again after being blocked.
     */
    private fun watchNetwork() {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                val id = network.networkHandle
                // The previous handle is read before it is overwritten, so a repeated onAvailable
                // for the same network triggers nothing.
                val previous = defaultNetwork
                defaultNetwork = id
                when {
                    // First default network seen.
                    previous == null -> recover(LinkRecovery.Trigger.NETWORK_AVAILABLE)
                    // A different network became the default.
                    previous != id -> {
                        addLogAsync("sie\u0107: zmiana domy\u015blnej sieci")
                        recover(LinkRecovery.Trigger.NETWORK_CHANGED)
                    }
                }
            }

            override fun onLost(network: Network) {
                // Only forget the handle when the remembered default network is lost.
                if (defaultNetwork == network.networkHandle) defaultNetwork = null
            }

            override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
                // Only a change from blocked to unblocked triggers recovery, and the initial value
                // is false, so a first unblocked report does nothing.
                val wasBlocked = networkBlocked
                networkBlocked = blocked
                // Recover once traffic is unblocked.
                if (wasBlocked && !blocked) {
                    addLogAsync("sie\u0107: system zn\u00f3w pozwala na ruch w tle")
                    recover(LinkRecovery.Trigger.NETWORK_UNBLOCKED)
                }
            }
        }
        try {
            cm.registerDefaultNetworkCallback(callback)
        } catch (e: Throwable) {
            Log.w(TAG, "no network callback", e)
        }
    }

    /**
     * Parses a saved peer address. An invalid one is logged and cleared from
     * the prefs, and null is returned.
     */
    private fun parsePeer(stored: String): InetSocketAddress? {
        // Both an unparsable string and an address that InetSocketAddress rejects, such as an
        // out-of-range port, end up as null.
        val parsed = PeerAddress.parse(stored)?.let {
            runCatching { InetSocketAddress(it.host, it.port) }.getOrNull()
        }
        if (parsed == null) {
            Log.w(TAG, "ignoring an invalid saved peer address")
            addLog("zapisany adres w\u0119z\u0142a jest nieprawid\u0142owy — pomini\u0119ty")
            // Drop the invalid address from the saved prefs.
            prefs.update { it.copy(peerAddress = null) }
        }
        return parsed
    }

    internal fun addLog(line: String) {
        log.addLast("${timeLabel(now())} $line")
        // The log keeps at most 200 lines, so adding the 201st line drops the oldest one.
        while (log.size > 200) log.removeFirst()
    }

    private companion object {
        const val TAG = "HopController"
    }
}
