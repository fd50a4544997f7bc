package app.hop.android.voice

import android.content.Context
import android.os.Build
import app.hop.android.i18n.tr
import app.hop.core.crypto.CryptoProvider
import app.hop.core.model.SystemRandom
import app.hop.core.model.toHex
import app.hop.core.voice.RoomIds
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class VoiceRooms(internal val context: Context, private val crypto: CryptoProvider, internal val hooks: Hooks) {

    /**
     * One thread runs all work in order. SupervisorJob keeps one failed child from cancelling the
     * rest, and the handler silently drops uncaught exceptions.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1) + CoroutineExceptionHandler { _, _ -> })

    /** The room as the UI sees it, or null when there is nothing to show. */
    private val _session = MutableStateFlow<VoiceSessionUi?>(null)
    val session: StateFlow<VoiceSessionUi?> = _session

    private val prefs = context.getSharedPreferences("hop_voice", Context.MODE_PRIVATE)

    /** The display name from the own public card, or null when it is hidden or can't be read. */
    suspend fun ownName(): String? =
        runCatching { hooks.publicCard() }.getOrNull()?.takeUnless { it.hidden }?.displayName

    fun recentDrafts(): List<RoomDraft> = RoomDrafts.decodeRecent(prefs.getString(KEY_RECENT, null))

    private val _notice = MutableStateFlow<Notice?>(null)
    val notice: StateFlow<Notice?> = _notice

    fun notice(text: String) { _notice.value = Notice(text, now()) }

    /**
     * Set when the app was killed while hosting. The stored flag is cleared as soon as it
     * has been read, so the notice shows only once.
     */
    private val _killedNotice = MutableStateFlow(
        prefs.getBoolean(KEY_HOST_OPEN, false).also { if (it) prefs.edit().remove(KEY_HOST_OPEN).apply() }
    )
    val killedNotice: StateFlow<Boolean> = _killedNotice

    /** A join the UI still has to deal with. */
    val pendingJoin = MutableStateFlow<PendingJoin?>(null)

    private val wrongPasswords = WrongPasswordTries()

    fun dismissKilledNotice() { _killedNotice.value = false }

    /** The host left their own room's screen — say what that does. Shown once. */
    fun hostLeftScreen() {
        // Only a host has a room that keeps running.
        if (hosting == null) return
        // The flag is stored before the notice, so the note appears at most once per install.
        if (prefs.getBoolean(KEY_BACK_NOTE, false)) return
        prefs.edit().putBoolean(KEY_BACK_NOTE, true).apply()
        notice(tr("Pokój działa dalej. Wrócisz do niego z paska na dole."))
    }

    /** The earcons — on unless switched off. */
    var earcons: Boolean
        get() = prefs.getBoolean(KEY_EARCONS, true)
        set(on) { prefs.edit().putBoolean(KEY_EARCONS, on).apply() }

    // ---- state ---------------------------------------------------------------------

    private var hosting: Hosting? = null

    /** The host's password, kept as characters so it can be wiped. */
    @Volatile
    private var hostPasswordChars: CharArray? = null

    /** The host's password as text, if one is set. */
    fun hostPasswordText(): String? = hostPasswordChars?.concatToString()

    private fun setHostPassword(text: String?) {
        // Wipe the old characters before replacing them. A blank or whitespace-only password
        // becomes null.
        hostPasswordChars?.fill('\u0000')
        hostPasswordChars = text?.trim()?.takeIf { it.isNotEmpty() }?.toCharArray()
    }

    /**
     * The room id stored for this name, mode and password setting, or a fresh one.
     * The used id moves to the front; at most 16 are kept.
     */
    private fun rememberedRoomId(d: RoomDraft): ByteArray {
        val key = RoomIds.settingsKey(d.name, d.mode, d.passwordOn)
        // Stored as one "key\tidhex" line per room. Lines without exactly two tab-separated fields
        // are skipped, so an empty store gives no entries.
        val entries = (prefs.getString(KEY_ROOM_IDS, null) ?: "").lines().mapNotNull { line ->
            line.split('\t').takeIf { it.size == 2 }?.let { it[0] to it[1] }
        }
        // A fresh id is made when no entry matches or the stored text doesn't parse.
        val id = entries.firstOrNull { it.first == key }?.second?.let { RoomIds.parse(it) }
            ?: RoomIds.fresh(SystemRandom)
        // The used key goes first and the others keep their order, so a 17th distinct setting
        // drops the one used least recently.
        val kept = (listOf(key to id.toHex()) + entries.filter { it.first != key }).take(16)
        prefs.edit().putString(KEY_ROOM_IDS, kept.joinToString("\n") { "${it.first}\t${it.second}" }).apply()
        return id
    }

    val supported: Boolean
        get() = Build.VERSION.SDK_INT >= 29

    internal fun now(): Long = System.currentTimeMillis()

    /** Applies [f] to the session, if there is one. */
    internal fun update(f: (VoiceSessionUi) -> VoiceSessionUi) {
        // With no session, f is never called.
        val value = _session.value ?: return
        _session.value = f(value)
    }

    internal var joined: Joined? = null

    /** Debug only: create rooms in loopback mode. */
    @Volatile
    var debugLoopbackCreate = false

    companion object {
        private const val TAG = "HopVoice"

        private const val KEY_RECENT = "recent"
        private const val KEY_HOST_OPEN = "host_open"
        private const val KEY_BACK_NOTE = "host_back_note"
        private const val KEY_EARCONS = "earcons"
        private const val KEY_ROOM_IDS = "room_ids"

        private const val SILENT_HOST_MS = 3_000L

        /** How often the battery is sampled. */
        private const val BATTERY_SAMPLE_MS = 30_000L
    }
}
