/*
 * Runs update checks for one install channel and turns their outcomes into one published UI state.
 * check serves manual and foreground triggers: UpdatePolicy.decide gates it, Play answers through
 * a callback, and website checks run on the io executor before reporting back on main, where
 * checkDone records the outcome. backgroundCheck is the suspend path; it returns a version code to
 * notify about and records it as notifiedCode. refresh rebuilds the whole UpdateUi from memory,
 * the Play state, checking and result, so it must run after any of them changes.
 */
package app.hop.android.update

import app.hop.android.InternetMode
import java.util.concurrent.Executor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Update checks for the install's channel (Google Play, website or none): the decision comes from
 * [UpdatePolicy], the state is published through [ui] and persisted in [memory].
 * [play] is only accepted for Google Play installs.
 */
class UpdateEngine(
    val channel: UpdateChannel,
    val currentCode: Int,
    val currentName: String,
    val memory: UpdateMemoryStore,
    private val play: PlayUpdates?,
    private val fetchManifest: () -> ByteArray?,
    private val mode: () -> InternetMode,
    private val now: () -> Long,
    private val io: Executor,
    private val main: Executor,
    private val keys: Map<String, ByteArray>,
    private val verify: (pub: ByteArray, message: ByteArray, signature: ByteArray) -> Boolean,
) {
    init {
        // Construction fails with IllegalArgumentException when a Play client is passed for the
        // website or none channel.
        require(play == null || channel == UpdateChannel.PLAY) {
            "Google Play's API only for installs from Google Play"
        }
    }

    private val _ui = MutableStateFlow(
        UpdateUi(
            channel = channel,
            versionName = currentName,
            versionCode = currentCode,
        ),
    )
    val ui: StateFlow<UpdateUi> = _ui

    /**
     * Only manual checks set this flag, so the spinner and the duplicate-check guard in check
     * cover manual checks alone.
     */
    @Volatile
    private var checking = false

    /**
     * Last manual check outcome shown in ui; a new manual check clears it before starting.
     */
    @Volatile
    private var result: CheckResult? = null

    fun check(trigger: CheckTrigger, onDone: (CheckResult) -> Unit = {}) {
        val mem = memory.state.value
        when (val s = UpdatePolicy.decide(mode(), channel, trigger, mem.automatic, mem.lastCheckMs, now())) {
            is CheckDecision.Skip -> {
                // THROTTLED and AUTOMATIC_OFF map to null, so onDone is not called at all for
                // them.
                val r = when (s.reason) {
                    SkipReason.INTERNET_OFF -> CheckResult.INTERNET_OFF
                    SkipReason.SOS_ONLY -> CheckResult.SOS_ONLY
                    SkipReason.NO_CHANNEL -> CheckResult.NO_CHANNEL
                    // Nothing is reported for these.
                    SkipReason.THROTTLED, SkipReason.AUTOMATIC_OFF -> null
                }
                // Only a manual trigger publishes a skip reason; a foreground skip still reaches
                // onDone but leaves ui.result unchanged.
                if (trigger == CheckTrigger.MANUAL && r != null) {
                    result = r
                    refresh()
                }
                if (r != null) onDone(r)
                return
            }
            CheckDecision.Check -> Unit
        }

        // Returns only while a manual check is running, because checking is never true after a
        // non-manual trigger.
        if (checking) return
        checking = trigger == CheckTrigger.MANUAL
        if (trigger == CheckTrigger.MANUAL) result = null
        // The timestamp is written before the outcome is known, so a check that later fails still
        // updates lastCheckMs for UpdatePolicy.decide.
        memory.update { it.copy(lastCheckMs = now()) }
        // Publishes checking = true and the cleared result before the asynchronous work starts.
        refresh()

        when (channel) {
            UpdateChannel.PLAY -> if (play != null) {
                play.query { outcome ->
                    val r = when (outcome) {
                        PlayUpdates.Outcome.UpToDate -> CheckResult.UP_TO_DATE
                        is PlayUpdates.Outcome.Available -> CheckResult.AVAILABLE
                        PlayUpdates.Outcome.Failed -> CheckResult.FAILED
                    }
                    checkDone(trigger, onDone, r)
                }
            } else {
                checkDone(trigger, onDone, CheckResult.FAILED)
            }
            // The fetch runs on io; the completion is posted to main, so checkDone and the ui
            // update run there.
            UpdateChannel.WEBSITE -> io.execute {
                val r = websiteCheck()
                main.execute { checkDone(trigger, onDone, r) }
            }
            UpdateChannel.NONE -> checkDone(trigger, onDone, CheckResult.NO_CHANNEL)
        }
    }

    /**
     * Mirrors check: only a manual trigger clears checking and stores the result, while refresh
     * and onDone run for every trigger.
     */
    private fun checkDone(trigger: CheckTrigger, onDone: (CheckResult) -> Unit, r: CheckResult) {
        if (trigger == CheckTrigger.MANUAL) {
            checking = false
            result = r
        }
        refresh()
        onDone(r)
    }

    /**
     * Exceptions from fetchManifest become a null manifest, and WebsiteUpdates.apply receives that
     * null together with the memory store.
     */
    private fun websiteCheck(): CheckResult = when (
        WebsiteUpdates.apply(
            runCatching { fetchManifest() }.getOrNull(), memory, currentCode, now(), keys, verify,
        )
    ) {
        WebsiteUpdates.Result.UpToDate -> CheckResult.UP_TO_DATE
        is WebsiteUpdates.Result.Available -> CheckResult.AVAILABLE
        is WebsiteUpdates.Result.Rejected -> CheckResult.REJECTED
        WebsiteUpdates.Result.Failed -> CheckResult.FAILED
    }

    /**
     * Background check for the current channel: reads availability and decides whether to notify.
     * Returns the version code to notify about, or `null`.
     */
    suspend fun backgroundCheck(playAvailableCode: suspend () -> Int?): Int? {
        val mem = memory.state.value
        val decision = UpdatePolicy.decide(mode(), channel, CheckTrigger.BACKGROUND, mem.automatic, mem.lastCheckMs, now())
        // Uses the same policy gate as check with the BACKGROUND trigger; any skip yields no
        // notification.
        if (decision != CheckDecision.Check) return null
        memory.update { it.copy(lastCheckMs = now()) }

        val code = when (channel) {
            // A failing Play query becomes null, which ends the check without notifying.
            UpdateChannel.PLAY -> runCatching { playAvailableCode() }.getOrNull()
            UpdateChannel.WEBSITE -> {
                val r = websiteCheck()
                // The code is read back from memory after websiteCheck, because
                // WebsiteUpdates.apply is given the memory store.
                if (r == CheckResult.AVAILABLE) memory.state.value.website?.versionCode else null
            }
            UpdateChannel.NONE -> null
        } ?: return null

        val m = memory.state.value
        if (!UpdatePolicy.shouldNotify(m.automatic, code, currentCode, m.notifiedCode, m.dismissedCode)
        ) {
            return null
        }
        // maxOf keeps notifiedCode from decreasing: with notifiedCode 42 and code 40 it stays 42.
        memory.update { it.copy(notifiedCode = maxOf(it.notifiedCode, code)) }
        return code
    }

    /** App back in the foreground: resume the Play flow and run a foreground check. */
    fun onForeground() {
        play?.resume()
        check(CheckTrigger.FOREGROUND)
        // check can return early on a skip without refreshing, and play.resume may have changed
        // the Play state, so the UI is rebuilt here.
        refresh()
    }

    /** Google Play: start the download; `false` without Play. */
    fun download(): Boolean = play?.download() ?: false

    /** Google Play: complete the downloaded update. */
    fun restart() = play?.complete()

    /** Passes the update flow's result to Play. */
    fun onFlowResult(resultCode: Int) = play?.onFlowResult(resultCode)

    /** Hides the banner for the currently offered version code. */
    fun dismiss() {
        val code = _ui.value.availableCode
        // An availableCode of 0 means nothing is offered, so nothing is recorded; maxOf keeps
        // dismissedCode from going backward.
        if (code > 0) memory.update { it.copy(dismissedCode = maxOf(it.dismissedCode, code)) }
        refresh()
    }

    fun setAutomatic(on: Boolean) {
        memory.update { it.copy(automatic = on) }
        refresh()
    }

    /** Recompute [ui] from memory and the Play state. */
    fun refresh() {
        val mem = memory.state.value
        val p = play?.ui
        // Website data counts only on the website channel and only when newer: a stored code of 57
        // with currentCode 57 gives null and no banner.
        val web = mem.website?.takeIf { channel == UpdateChannel.WEBSITE && it.versionCode > currentCode }
        // Set only while a website version is offered, for example currentCode 50 with
        // websiteMinSupported 55.
        val required = web != null && currentCode < mem.websiteMinSupported
        val stage = when {
            // Any Play stage other than NONE takes precedence over website data.
            p != null && p.stage != PlayUpdates.Stage.NONE -> when (p.stage) {
                PlayUpdates.Stage.AVAILABLE -> UpdateUi.Stage.AVAILABLE
                PlayUpdates.Stage.DOWNLOADING -> UpdateUi.Stage.DOWNLOADING
                PlayUpdates.Stage.READY -> UpdateUi.Stage.READY
                PlayUpdates.Stage.NONE -> UpdateUi.Stage.NONE
            }
            web != null -> UpdateUi.Stage.AVAILABLE
            else -> UpdateUi.Stage.NONE
        }
        // Play's code is used when positive, otherwise the website's, otherwise 0.
        val availableCode = if (p != null && p.availableCode > 0) p.availableCode else web?.versionCode ?: 0
        _ui.value = UpdateUi(
            channel = channel,
            versionName = currentName,
            versionCode = currentCode,
            stage = stage,
            availableCode = availableCode,
            availableName = web?.versionName,
            progress = p?.progress,
            immediateOnly = p?.immediateOnly == true,
            website = web,
            page = mem.websitePage,
            required = required,
            bannerVisible = when (stage) {
                UpdateUi.Stage.NONE -> false
                // Download progress and a ready install stay visible regardless of automatic or
                // any dismissal.
                UpdateUi.Stage.DOWNLOADING, UpdateUi.Stage.READY -> true
                // An offer shows only with automatic checks on and when UpdatePolicy.bannerVisible
                // accepts the code against dismissedCode and required.
                UpdateUi.Stage.AVAILABLE -> mem.automatic &&
                    UpdatePolicy.bannerVisible(availableCode, currentCode, mem.dismissedCode, required)
            },
            downloadFailed = p?.failed == true,
            checking = checking,
            result = result,
            automatic = mem.automatic,
            lastCheckMs = mem.lastCheckMs,
        )
    }
}
