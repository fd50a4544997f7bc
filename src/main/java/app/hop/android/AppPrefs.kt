package app.hop.android

import android.content.Context
import android.util.Log
import app.hop.android.lock.AppLockTimer
import app.hop.android.model.MeshSettings
import app.hop.android.real.InternetTransport
import app.hop.android.real.SealedPrefs
import app.hop.core.model.StrangerPolicy
import app.hop.mesh.BatteryProfile
import kotlinx.coroutines.flow.StateFlow

/**
 * Persisted UI preferences (first-launch flag, theme/accessibility toggles,
 * display name, internet and mesh settings) in plain SharedPreferences.
 * SMS contacts are kept in the sealed store instead.
 */
class AppPrefs(context: Context) {
    /**
     * Private file for everything except the SMS contacts; load() and persist() read and write it.
     */
    private val sp = context.getSharedPreferences("hop_ui", Context.MODE_PRIVATE)
    /**
     * Lazy, so the sealed store is only opened when loadSealed() or updateSms() first runs.
     */
    private val sealed by lazy { SealedPrefs.android(context) }

    // Every change is made, persisted and published under one lock.
    private val store = AtomicState(
        load(),
        persist = { persist(it) },
    )

    /** Set once the sealed SMS contacts have been loaded. */
    @Volatile
    private var smsLoaded = false

    /** SMS contact edits made while the sealed store was unavailable, replayed once it loads. */
    private val smsEditsInMemory = mutableListOf<(List<SmsContact>) -> List<SmsContact>>()

    /** Current preferences; every mutation goes through [store]. */
    val state: StateFlow<UiPrefs> = store.state

    /** Loads the SMS contacts from the sealed store, moving a plaintext copy
     * into it once. Returns false while the sealed store is unavailable. */
    fun loadSealed(): Boolean = synchronized(this) {
        // Once loaded, the in-memory list is the source; the sealed store is not read again.
        if (smsLoaded) return@synchronized true
        val legacy = sp.getString(KEY_SMS_LEGACY, null)
        // An Unavailable result leaves smsLoaded false, so the next call tries again.
        when (val read = sealed.read(KEY_SMS)) {
            is SealedPrefs.Read.Unavailable -> false
            is SealedPrefs.Read.Value -> {
                var text = read.text
                // One-time migration: plaintext prefs → sealed store. The
                // source is cleared only once the sealed write has landed
                // (a crash mid-migration reads the plaintext again next
                // time instead of losing the contacts).
                if (text == null && legacy != null) {
                    // If this write fails, the plaintext copy is kept so the next launch retries
                    // the migration, and the contacts are still used in memory.
                    if (sealed.write(KEY_SMS, legacy)) {
                        sp.edit().remove(KEY_SMS_LEGACY).commit()
                    }
                    text = legacy
                } else if (legacy != null) {
                    // The sealed store already holds a value, so any leftover plaintext copy is
                    // removed. commit() is synchronous, so the removal is on disk before this
                    // returns.
                    sp.edit().remove(KEY_SMS_LEGACY).commit()
                }
                smsLoaded = true
                // A null text (nothing in either store) decodes to an empty list. Edits made
                // while the store was unavailable are applied to it and written back.
                val decoded = smsEditsInMemory.fold(SmsCodec.decode(text)) { list, edit -> edit(list) }
                if (smsEditsInMemory.isNotEmpty() && !sealed.write(KEY_SMS, SmsCodec.encode(decoded))) {
                    Log.w("HopPrefs", "SMS contacts kept in memory only")
                }
                smsEditsInMemory.clear()
                // Replaces the list load() decoded from the plaintext key, which shares the
                // KEY_SMS name.
                store.update { it.copy(smsContacts = decoded) }
                true
            }
        }
    }

    /**
     * loadSealed() takes the same monitor, so it runs before this lock is taken rather than nested
     * inside it.
     */
    fun updateSms(transform: (List<SmsContact>) -> List<SmsContact>) {
        val sealedReady = loadSealed()
        synchronized(this) {
            // Transform the current value under the lock so a concurrent
            // update isn't lost.
            val list = transform(state.value.smsContacts)
            if (!sealedReady) smsEditsInMemory += transform
            // Without a usable sealed store the contacts stay in memory
            // only; they are never written back as plaintext.
            if (sealedReady && !sealed.write(KEY_SMS, SmsCodec.encode(list))) {
                // The in-memory list is still updated below, even though it was not written.
                Log.w("HopPrefs", "SMS contacts kept in memory only")
            }
            // persist() writes no SMS key, so the new list never reaches plain SharedPreferences.
            store.update { it.copy(smsContacts = list) }
        }
    }

    /**
     * The key names and defaults here must match persist(), or a value reads back as its default.
     */
    private fun load(): UiPrefs = UiPrefs(
        onboarded             = sp.getBoolean("onboarded", false),
        highContrast          = sp.getBoolean("highContrast", false),
        reducedMotion         = sp.getBoolean("reducedMotion", false),
        devMode               = sp.getBoolean("devMode", false),
        broadcastWarningSeen  = sp.getBoolean("broadcastWarningSeen", false),
        darkTheme             = sp.getBoolean("darkTheme", false),
        displayName           = sp.getString("displayName", null),
        language              = sp.getString("language", "") ?: "",
        status                = sp.getString("status", null),
        staticPeer            = sp.getString("staticPeer", null),
        background            = sp.getBoolean("background", true),
        autoSaver             = sp.getBoolean("autoSaver", true),
        alwaysOn              = sp.getBoolean("alwaysOnOptIn", false),
        sosLocation           = sp.getBoolean("sosLocation", false),
        internetMode          = enumOr(sp.getString("internetMode", null), InternetMode.OFF),
        relay                 = InternetTransport.Relay
                                    .migrateStored(sp.getString("relayAddress", null))
                                    ?.ifEmpty { null },
        hub                   = sp.getBoolean("hub", false),
        hubLimitMb            = sp.getInt("hubLimitMb", 20),
        smsContacts           = SmsCodec.decode(sp.getString("smsContacts", null)),
        internetDay           = sp.getString("internetDay", "") ?: "",
        internetBytes         = sp.getLong("internetBytes", 0L),
        // Stored by enum name.
        mesh = MeshSettings(
            battery           = enumOr(sp.getString("battery", null), BatteryProfile.BALANCED),
            relay             = sp.getBoolean("relay", true),
            strangers         = enumOr(sp.getString("strangers", null), StrangerPolicy.CONTACT_REQUESTS),
            hidden            = sp.getBoolean("hiddenFromStrangers", false),
            sosRevealName     = sp.getBoolean("sosRevealName", false),
            sosLocationUnverified = sp.getBoolean("sosLocationUnverified", false),
        ),
        appLock               = sp.getBoolean("appLock", false),
        lockGraceSec          = sp.getInt("lockGraceSec", 60)
            // Only a known choice is honoured; anything else is the default.
            .let { s -> if (s in AppLockTimer.GRACE_CHOICES_SEC) s else 60 },
        pushEnabled           = sp.getBoolean("fcmPush", false),
        pushOffered           = sp.getBoolean("fcmPushOffered", false),
        pushMayBeRegistered   = sp.getBoolean("fcmPushRegistered", false),
        partnerAds            = sp.getBoolean("partnerAds", true),
        nearbyFriends         = sp.getBoolean("nearbyFriends", false),
    )

    /** The entry named [name], or [default] when unset or unknown. */
    private inline fun <reified E : Enum<E>> enumOr(name: String?, default: E): E =
        name?.let { n -> enumValues<E>().firstOrNull { it.name == n } } ?: default

    /**
     * When the transform returns an equal value, nothing is persisted or published.
     */
    fun update(transform: (UiPrefs) -> UiPrefs) {
        store.update(transform)
    }

    /**
     * Persists by enum .name (not ordinal).
     * Reordering or inserting a BatteryProfile/StrangerPolicy entry does not
     * reinterpret existing installs' stored values. A name that no longer
     * exists falls back to the default via enumOr().
     */
    private fun persist(p: UiPrefs) {
        // apply() updates the in-memory SharedPreferences at once and writes to disk later. A null
        // relay is stored as "" and read back as null through ifEmpty.
        sp.edit()
            .putBoolean("onboarded", p.onboarded)
            .putBoolean("highContrast", p.highContrast)
            .putBoolean("reducedMotion", p.reducedMotion)
            .putBoolean("devMode", p.devMode)
            .putBoolean("broadcastWarningSeen", p.broadcastWarningSeen)
            .putBoolean("darkTheme", p.darkTheme)
            .putString("displayName", p.displayName)
            .putString("language", p.language)
            .putString("status", p.status)
            .putString("staticPeer", p.staticPeer)
            .putBoolean("background", p.background)
            .putBoolean("autoSaver", p.autoSaver)
            .putBoolean(KEY_ALWAYS_ON, p.alwaysOn)
            .remove("alwaysOn") // clear the old key
            .putBoolean("sosLocation", p.sosLocation)
            .putString("internetMode", p.internetMode.name)
            .putString("relayAddress", p.relay ?: "")
            .putBoolean("hub", p.hub)
            .putInt("hubLimitMb", p.hubLimitMb)
            .putString("internetDay", p.internetDay)
            .putLong("internetBytes", p.internetBytes)
            // SMS contacts are not written here; they live in the sealed store.
            .putString("battery", p.mesh.battery.name)
            .putBoolean("relay", p.mesh.relay)
            .remove("fileRelay") // legacy key
            .putString("strangers", p.mesh.strangers.name)
            .putBoolean("hiddenFromStrangers", p.mesh.hidden)
            .putBoolean("sosRevealName", p.mesh.sosRevealName)
            .putBoolean("sosLocationUnverified", p.mesh.sosLocationUnverified)
            .putBoolean("appLock", p.appLock)
            .putInt("lockGraceSec", p.lockGraceSec)
            .putBoolean("fcmPush", p.pushEnabled)
            .putBoolean("fcmPushOffered", p.pushOffered)
            .putBoolean("fcmPushRegistered", p.pushMayBeRegistered)
            .putBoolean("partnerAds", p.partnerAds)
            .putBoolean("nearbyFriends", p.nearbyFriends)
            .apply()
    }

    private companion object {
        const val KEY_SMS = "smsContacts"
        // Plaintext key the SMS contacts were stored under before the sealed store.
        const val KEY_SMS_LEGACY = "smsContacts"
        /**
         * load() reads the same "alwaysOnOptIn" literal; the two must stay equal.
         */
        const val KEY_ALWAYS_ON = "alwaysOnOptIn"
    }
}
