package app.hop.android

import app.hop.android.model.MeshSettings

/**
 * What the user chose for the UI: look & feel, onboarding/consent state, the user's
 * chosen name + status, relay and hub settings, the day's internet usage counter, and
 * the [MeshSettings] bundle.
 */
data class UiPrefs(
    val onboarded: Boolean = false,
    val highContrast: Boolean = false,
    val reducedMotion: Boolean = false,
    val devMode: Boolean = false,
    val broadcastWarningSeen: Boolean = false,
    val darkTheme: Boolean = false,
    /** The user's chosen display name (null = none). */
    val displayName: String? = null,
    /** Chosen UI language code ("" by default). */
    val language: String = "",
    /** Status line for your card (null = none). */
    val status: String? = null,
    /** A pinned peer (null = none). */
    val staticPeer: String? = null,
    val background: Boolean = true,
    val autoSaver: Boolean = true,
    val alwaysOn: Boolean = false,
    /** Whether the "SOS with my location" toggle is on (off by default). */
    val sosLocation: Boolean = false,
    /** The user's internet posture. */
    val internetMode: InternetMode = InternetMode.OFF,
    /** The configured relay (null = none). */
    val relay: String? = null,
    /** Whether this node offers itself as an internet hub to the mesh. */
    val hub: Boolean = false,
    /** Hub data limit in MB. */
    val hubLimitMb: Int = 20,
    /** The user's SMS contacts; starts empty. */
    val smsContacts: List<SmsContact> = emptyList(),
    /** The day the internet usage counter refers to. */
    val internetDay: String = "",
    /** Internet bytes used on [internetDay]. */
    val internetBytes: Long = 0,
    /** The mesh settings bundle — see [MeshSettings]. */
    val mesh: MeshSettings = MeshSettings(),
    /** The app lock switch (off by default). */
    val appLock: Boolean = false,
    /** Grace period in seconds for the app lock. */
    val lockGraceSec: Int = 60,
    /** Whether push alerts are on. */
    val pushEnabled: Boolean = false,
    /** Whether the push offer was made. */
    val pushOffered: Boolean = false,
    /** Whether this install may be registered for push. */
    val pushMayBeRegistered: Boolean = false,
    /** Whether partner ads are shown (on by default). */
    val partnerAds: Boolean = true,
    /** Nearby friends discovery (off by default). */
    val nearbyFriends: Boolean = false,
)
