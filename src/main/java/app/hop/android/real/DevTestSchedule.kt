package app.hop.android.real

import app.hop.android.InternetMode
import app.hop.android.i18n.tr
import app.hop.android.model.MessageTimer
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Pure cadence logic for the developer transport stress test. Spacings under one minute are
 * offered only for a verified contact; every run ends after [MAX_MESSAGES] sends or at its end time.
 */
object DevTestSchedule {
  const val MAX_MESSAGES = 1_000
  const val NORMAL_MIN_SEC = 60
  /**
   * Two hours, 7,200,000 ms.
   */
  const val FAST_MAX_MS = 2L * 3_600_000L
  /** Disappearance time of a vanishing test message. */
  const val VANISH_AFTER_READ_SEC = 24 * 3_600
  val INTERVALS_SEC = listOf(15, 30, 60, 300, 900, 1800, 3_600)
  val DURATIONS_H: List<Int?> = listOf(1, 4, 8, 24, null) // null = until canceled
  private val HMS = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ROOT)

  /** The disappearance policy of one test message (null for an ordinary one). */
  fun timer(vanish: Boolean): MessageTimer? =
    if (vanish) MessageTimer(MessageTimer.Kind.DISAPPEARING, VANISH_AFTER_READ_SEC.toLong()) else null

  /** Spacings the UI offers: the <1 min ones only for a verified contact. */
  fun intervalsFor(verified: Boolean): List<Int> = if (verified) INTERVALS_SEC else INTERVALS_SEC.filter { it >= NORMAL_MIN_SEC }

  fun start(
    peer: String,
    everySec: Int,
    hours: Int?,
    nowMs: Long,
    verified: Boolean = false,
    vanish: Boolean = false,
  ): DevTestPlan? {
    // Null is a member of DURATIONS_H, so an "until canceled" run passes this check.
    if (everySec !in intervalsFor(verified) || hours !in DURATIONS_H || peer.isBlank()) return null
    // The first send is due on the very first tick.
    return DevTestPlan(peer, everySec, hours, startedAtMs = nowMs, nextAtMs = nowMs, vanish = vanish)
  }

  /**
   * Which guard, if any, stretches a fast run to one send per minute. An unverified contact is
   * reported first, then a missing mesh, then battery saver.
   */
  fun slowdown(p: DevTestPlan, verified: Boolean, inMesh: Boolean, batterySaver: Boolean): DevTestSlowdown? = when {
    !p.fast -> null
    !verified -> DevTestSlowdown.NOT_VERIFIED
    !inMesh -> DevTestSlowdown.NOT_IN_MESH
    batterySaver -> DevTestSlowdown.BATTERY_SAVER
    else -> null
  }

  /**
   * A run with no end time is bounded only by the message count.
   */
  fun finished(p: DevTestPlan, nowMs: Long): Boolean =
    p.sent >= MAX_MESSAGES || p.endsAtMs.let { it != null && nowMs >= it }

  fun due(p: DevTestPlan, nowMs: Long, slowed: Boolean = false): Boolean {
    if (finished(p, nowMs) || nowMs < p.nextAtMs) return false
    // A fast run slowed to one send per minute never sends more often, whatever its raw spacing.
    if (slowed && p.lastSentAtMs != null && nowMs - p.lastSentAtMs < NORMAL_MIN_SEC * 1_000L) return false
    return true
  }

  /** The plan's next send moment as the UI should report it: with the slowdown active it is pushed
   * out to a full minute after the last send, not the raw [DevTestPlan.nextAtMs] of a 15 s spacing. */
  fun nextDueMs(p: DevTestPlan, slowed: Boolean): Long =
    if (slowed && p.lastSentAtMs != null) maxOf(p.nextAtMs, p.lastSentAtMs + NORMAL_MIN_SEC * 1_000L) else p.nextAtMs

  /** Remaining time for a finite run, or null for an explicit "until canceled" test. */
  fun remainingMs(p: DevTestPlan, nowMs: Long): Long? =
    p.endsAtMs?.let { (it - nowMs).coerceAtLeast(0L) }

  fun sent(p: DevTestPlan, nowMs: Long): DevTestPlan {
    var next = p.nextAtMs + p.everyMs
    // A restored process may be far behind. Old slots are not replayed rapidly; the next ordinary
    // interval starts from now.
    if (next - nowMs < p.everyMs / 2) next = nowMs + p.everyMs
    return p.copy(nextAtMs = next, sent = p.sent + 1, lastSentAtMs = nowMs)
  }

  fun text(n: Int, atMs: Long, batteryPct: Int?, internet: InternetMode, zone: ZoneId = ZoneId.systemDefault()): String {
    val time = Instant.ofEpochMilli(atMs).atZone(zone).format(HMS)
    // The test message names the internet policy too — spelled out, not a code.
    val battery = batteryPct?.let { tr("bateria {0}%", it) } ?: tr("bateria ?")
    val inet = when (internet) {
      InternetMode.OFF -> tr("internet wyłączony")
      InternetMode.SOS_ONLY -> tr("internet tylko do SOS")
      InternetMode.ALWAYS -> tr("internet włączony")
    }
    // "Test" is a fixed technical label, not a translated word.
    return "Test #$n · $time · $battery · $inet"
  }

  fun clock(atMs: Long, zone: ZoneId = ZoneId.systemDefault()): String =
    Instant.ofEpochMilli(atMs).atZone(zone).format(HMS)

  /** A duration as H:mm, rounded up to whole minutes (never H:mm:ss — seconds are noise for hours). */
  fun hoursMinutes(ms: Long): String {
    // Rounds up, so 61,000 ms gives 2 minutes ("0:02") and 0 gives "0:00".
    val total = (ms.coerceAtLeast(0L) + 59_999) / 60_000
    return "%d:%02d".format(Locale.ROOT, total / 60, total % 60)
  }

  fun intervalLabel(sec: Int): String = if (sec < 60) "$sec s" else "${sec / 60} min"

  // Compact delimiter-encoded state for SharedPreferences. Peer ids are alphanumeric by format.
  // v2 appends the vanish flag to the eight v1 fields.
  fun encode(p: DevTestPlan): String {
    return listOf(
      "v2", p.peer, p.everySec, p.hours ?: "-", p.startedAtMs,
      p.nextAtMs, p.sent, p.lastSentAtMs ?: "-", if (p.vanish) 1 else 0,
    ).joinToString("|")
  }

  fun decode(s: String?): DevTestPlan? {
    if (s == null) return null
    val f = s.split('|')
    val legacy = f.size == 8 && f[0] == "v1"
    // The peer check also guarantees the peer holds no '|' that would shift the fields.
    if ((!legacy && (f.size != 9 || f[0] != "v2")) || f[1].isBlank() || !f[1].all(Char::isLetterOrDigit)) return null
    // A legacy plan stored its cadence in minutes.
    val everySec = f[2].toIntOrNull()?.let { if (legacy) it.takeIf { m -> m in listOf(1, 5, 15, 30, 60) }?.times(60) else it } ?: return null
    // "-" means "until canceled"; any other non-numeric value discards the plan.
    val hours = f[3].takeUnless { it == "-" }?.toIntOrNull()
      ?: f[3].takeUnless { it == "-" }?.let { return null }
    // A corrupted value fails closed and discards the whole plan.
    val startedAtMs = f[4].toLongOrNull() ?: return null
    val nextAtMs = f[5].toLongOrNull() ?: return null
    val sent = f[6].toIntOrNull()?.takeIf { it >= 0 } ?: return null
    // "-" means nothing was sent yet.
    val lastSentAtMs = f[7].takeUnless { it == "-" }?.let { it.toLongOrNull() ?: return null }
    // v1 plans have no vanish flag.
    val vanish = if (legacy) false else when (f[8]) { "1" -> true; "0" -> false; else -> return null }
    // A stored spacing or duration that is no longer offered discards the plan.
    return if (everySec in INTERVALS_SEC && hours in DURATIONS_H) {
      DevTestPlan(f[1], everySec, hours, startedAtMs, nextAtMs, sent, lastSentAtMs, vanish)
    } else null
  }
}
