package app.hop.android.voice.wifi

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * On-device diagnostic record of the voice layer's host bring-ups and join attempts: what the
 * host radio is doing, the join attempts with how each ended, and the formatted lines to show.
 */
object VoiceWifiDiag {

  /** One host-side bring-up: what was asked for and what the driver ended up doing. */
  data class Host(
    val ssid: String,
    val softApSecurity: Int,
    val announced: Int?,
    val band: Int,
    val channels: String,
    val hidden: Boolean,
    val startedAtMs: Long,
    /** Set by [hostStopped] when the host was stopped. */
    val stoppedAtMs: Long? = null,
    val stopReason: Int? = null,
    /** What actually came up. */
    val transport: HostWifiTransport? = null,
    /** True when Wi-Fi Direct failed and the host fell back. */
    val fallback: Boolean = false,
    /** The group's purpose; "room" unless set otherwise. */
    val purpose: String = "room",
    /** Human-readable steps of what the bring-up attempted. */
    val steps: List<String> = emptyList(),
    /** What was asked for; -1 by default. */
    val requestedBand: Int = -1,
    /** What the group actually runs on; 0 until known. */
    val frequencyMhz: Int = 0,
    /** The owner's address, once known. */
    val ownerAddress: String? = null,
    /** Interface the owner's address was read from. */
    val iface: String? = null,
  )

  /** One credential the joiner tried, and how that attempt ended. */
  data class Attempt(
    val method: String,
    val end: String,
    val elapsedMs: Long,
  ) {
    /**
     * Stores the enum constant's name as the method text.
     */
    constructor(security: SpecifierSecurity, end: String, elapsedMs: Long) : this(security.name, end, elapsedMs)
  }

  /** One join: what this phone looked like, what it tried, and how it ended. */
  data class Join(
    val ssid: String,
    val hostSecurity: Int?,
    val saeSupported: Boolean,
    val bands: String,
    val startedAtMs: Long,
    val attempts: List<Attempt> = emptyList(),
    /** null while still trying. */
    val result: String? = null,
    val finishedAtMs: Long? = null,
    val link: String? = null,
    val hostAddress: String? = null,
    val plan: String? = null,
  )

  /**
   * Each update assigns a new immutable record, so collectors of host and join see every change.
   */
  private val _host = MutableStateFlow<Host?>(null)
  val host: StateFlow<Host?> = _host
  private val _join = MutableStateFlow<Join?>(null)
  val join: StateFlow<Join?> = _join

  /**
   * Replaces any previous host, stopped or not.
   */
  fun hostStarted(h: Host) {
    _host.value = h
  }

  /**
   * Does nothing when no host is recorded; the copy keeps every other field of the host.
   */
  fun hostStopped(atMs: Long, reason: Int) {
    _host.value = _host.value?.copy(stoppedAtMs = atMs, stopReason = reason)
  }

  fun joinStarted(j: Join) {
    _join.value = j
  }

  /**
   * With no join recorded, the safe call skips the copy, so its argument and the !! are never
   * evaluated and the attempt is dropped. Attempts keep arrival order, which joinLines numbers
   * from #1.
   */
  fun attemptEnded(a: Attempt) {
    _join.value = _join.value?.copy(attempts = _join.value!!.attempts + a)
  }

  /**
   * A finish with no join recorded is ignored.
   */
  fun joinFinished(result: String, atMs: Long) {
    val j = _join.value ?: return
    _join.value = j.copy(result = result, finishedAtMs = atMs)
  }

  /**
   * Like hostAddress below, a no-op when no join is recorded.
   */
  fun link(text: String) {
    _join.value = _join.value?.copy(link = text)
  }

  fun hostAddress(address: String) {
    _join.value = _join.value?.copy(hostAddress = address)
  }

  /**
   * Rounds to the nearest tenth and clamps negatives to zero: 1249 ms gives "1.2 s", 1250 ms gives
   * "1.3 s", and -30 ms gives "0.0 s".
   */
  fun seconds(ms: Long): String {
    val tenths = (ms.coerceAtLeast(0) + 50) / 100
    return "${tenths / 10}.${tenths % 10} s"
  }

  /** The host card, formatted as display lines. */
  fun hostLines(h: Host): List<String> {
    val transport = h.transport
    val transportLine = transport?.let {
      val tag = if (h.fallback) " (fallback: Wi\u2011Fi Direct failed)" else ""
      val purpose = if (h.purpose != "room") " \u00b7 for ${h.purpose}" else ""
      "transport ${it.label}$tag$purpose"
    }
    // A SoftAP channel set and a Wi-Fi Direct frequency are answers to different questions.
    val band = if (transport == HostWifiTransport.WIFI_DIRECT) {
      "band requested ${WifiDirectPlan.bandLabel(h.requestedBand)} \u00b7 actual " +
        if (h.frequencyMhz > 0) "${h.frequencyMhz} MHz (${HotspotSecurity.frequencyBand(h.frequencyMhz)})" else "n/a"
    } else {
      "band ${HotspotSecurity.bandLabel(h.band)}" +
        if (h.channels.isNotEmpty()) " \u00b7 ${h.channels}" else ""
    }
    // listOfNotNull drops the transport line until one is known, the owner line until an address
    // is set, and the stop line while the host is up.
    return listOfNotNull(
      transportLine,
      *h.steps.map { "step $it" }.toTypedArray(),
      "SSID ${h.ssid}${if (h.hidden) " (hidden)" else ""}",
      "security ${HotspotSecurity.softApLabel(h.softApSecurity)} → " +
        "QR ${HotspotSecurity.label(h.announced)}",
      band,
      h.ownerAddress?.let {
        "owner $it" + if (h.iface != null) " \u00b7 ${h.iface}" else ""
      },
      h.stoppedAtMs?.let { "STOPPED by Android after ${seconds(it - h.startedAtMs)} (reason ${h.stopReason})" },
    )
  }

  /** The join card, formatted as display lines. */
  fun joinLines(j: Join, nowMs: Long): List<String> {
    val attempts = j.attempts.mapIndexed { i, a -> "#${i + 1} ${a.method} → ${a.end} after ${seconds(a.elapsedMs)}" }
    // While result is null, the elapsed time runs up to nowMs, so the caller's clock keeps a
    // running join's duration current.
    return listOfNotNull(
      "SSID ${j.ssid} · host ${HotspotSecurity.label(j.hostSecurity)}" +
        if (WifiDirectPlan.isWifiDirectSsid(j.ssid)) " · Wi\u2011Fi Direct group" else "",
      "this phone: SAE ${if (j.saeSupported) "yes" else "no"} · ${j.bands}",
      j.plan?.let { "plan $it" },
      *attempts.toTypedArray(),
      j.link?.let { "link $it" },
      j.hostAddress?.let { "host at $it" },
      "result ${j.result ?: "running"} · ${seconds((j.finishedAtMs ?: nowMs) - j.startedAtMs)}",
    )
  }
}
