package app.hop.android.real

import android.content.SharedPreferences
import app.hop.android.i18n.tr
import app.hop.android.model.DevTestUi
import app.hop.android.model.SendResult

/**
 * Holds the developer test schedule and runs due sends while the app process lives.
 * The plan is stored in preferences so process death does not silently forget the
 * user's deliberate time-bounded test.
 *
 * A "fast" run is slowed down to one send per minute while the contact is not verified, the
 * phone is not in a mesh or battery saver is on. A [DevTestPlan.vanish] run sends its messages
 * as vanishing ones.
 */
class DevTestRunner(private val sp: SharedPreferences) {
  /**
   * A missing or unreadable stored plan decodes to null, so the runner starts idle rather than
   * with a broken run.
   */
  private var plan = DevTestSchedule.decode(sp.getString(KEY, null))
  /**
   * These four fields live only in memory; after process death the restored run shows no last
   * text, problem or slowdown until the next tick.
   */
  private var lastText: String? = null
  private var problem: String? = null
  private var ended: String? = null
  private var slowdown: DevTestSlowdown? = null

  val running: Boolean get() = plan != null

  fun start(
    peer: String,
    everySec: Int,
    hours: Int?,
    nowMs: Long,
    verified: Boolean,
    vanish: Boolean,
  ): Boolean {
    val p = DevTestSchedule.start(peer, everySec, hours, nowMs, verified, vanish) ?: return false
    // Start never checks a running plan, so a new plan overwrites the stored one and clears the
    // old run's feedback.
    save(p); lastText = null; problem = null; ended = null; slowdown = null
    return true
  }

  fun stop(reason: String? = null) {
    // Without this, a second stop would overwrite the first end reason, which the UI still shows.
    if (plan == null) return
    // The reason outlives the plan so the UI can explain why the run ended.
    save(null); ended = reason; slowdown = null
  }

  /**
   * Stops the run when it may no longer go on, otherwise sends at most one due message
   * through [send].
   */
  suspend fun tick(
    nowMs: Long,
    allowed: Boolean,
    contactOk: (String) -> Boolean,
    verified: (String) -> Boolean,
    inMesh: (String) -> Boolean,
    batterySaver: Boolean,
    text: (Int) -> String,
    send: suspend (peer: String, msg: String, vanish: Boolean) -> SendResult,
  ) {
    val current = plan ?: return
    if (!allowed) {
      stop(tr("Test zatrzymany: tryb dewelopera wyłączony.")); return
    }
    if (!contactOk(current.peer)) {
      stop(tr("Test zatrzymany: kontakt zablokowany lub usunięty.")); return
    }
    if (DevTestSchedule.finished(current, nowMs)) {
      // The reason names the bound that actually ended the run: the 2-hour cap of a fast run
      // is not the duration the user picked and must not masquerade as it.
      val reason = if (current.fast && current.endsAtMs == current.startedAtMs + DevTestSchedule.FAST_MAX_MS)
          tr("Test zakończony: szybki test trwa najwyżej 2 h.")
        else tr("Test zakończony: minął czas.")
      stop(reason); return
    }
    // Recomputed every tick: the battery slowdown may appear and vanish while the run goes on.
    slowdown = DevTestSchedule.slowdown(current, verified(current.peer), inMesh(current.peer), batterySaver)
    // This uses the slowdown computed just above, so a guard that clears this tick speeds up the
    // send at once.
    if (!DevTestSchedule.due(current, nowMs, slowed = slowdown != null)) return
    val msg = text(current.sent + 1)
    val result = send(current.peer, msg, current.vanish)
    // The run may have been stopped or replaced while the send was suspended.
    if (plan !== current) return
    // Both the success and the failure advance the cadence, so an undeliverable send is not
    // retried in a tight loop.
    save(DevTestSchedule.sent(current, nowMs))
    lastText = msg
    problem = if (result == SendResult.Sent) null else tr("Nie wysłano: {0}", result.name)
  }

  fun ui(nameOf: (String) -> String): Pair<DevTestUi?, String?> {
    // The pair carries either a running test or the last end reason, never both.
    val p = plan ?: return null to ended
    return DevTestUi(
      peer = p.peer, peerName = nameOf(p.peer), everySec = p.everySec, hours = p.hours,
      sent = p.sent, nextAtMs = DevTestSchedule.nextDueMs(p, slowed = slowdown != null), endsAtMs = p.endsAtMs,
      lastText = lastText, problem = problem,
      fast = p.fast, slowdown = slowdown,
      vanish = p.vanish,
    ) to null
  }

  private fun save(p: DevTestPlan?) {
    plan = p
    // The in-memory plan changes first; apply() writes the preferences asynchronously.
    sp.edit().run { if (p == null) remove(KEY) else putString(KEY, DevTestSchedule.encode(p)); apply() }
  }

  private companion object { const val KEY = "plan" }
}
