package app.hop.android.voice.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import app.hop.android.voice.AudioRoute
import app.hop.android.voice.PauseReason

/** Audio focus and output routing for the active voice session. Stateful: acquire()
 *  before playing or recording, release() when done. */
internal class AudioSession(
    private val context: Context,
    private val walkieTalkie: Boolean,
    private val onPause: (PauseReason?) -> Unit,
    /** Receives the current output route and, for Bluetooth, the device's product name
     *  when it has a non-blank one. */
    private val onRoute: (AudioRoute, String?) -> Unit,
) {
    private val audioManager = context.getSystemService(AudioManager::class.java)
    private val main = Handler(Looper.getMainLooper())
    private var focus: AudioFocusRequest? = null
    private var noisyRegistered = false
    /**
     * Set only when this session switched the mode to MODE_IN_COMMUNICATION. inCall() then does
     * not read that mode as a call, and release() only restores routing the session changed.
     */
    private var modeChanged = false

    val usage: Int get() = if (walkieTalkie) AudioAttributes.USAGE_VOICE_COMMUNICATION
        else AudioAttributes.USAGE_MEDIA
    val stream: Int get() = if (walkieTalkie) AudioManager.STREAM_VOICE_CALL
        else AudioManager.STREAM_MUSIC

    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        // Any loss pauses (as a call when the device is in a call mode); a gain resumes.
        when (change) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ->
                { onPause(if (inCall()) PauseReason.CALL else PauseReason.FOCUS) }
            AudioManager.AUDIOFOCUS_LOSS -> { onPause(if (inCall()) PauseReason.CALL else PauseReason.FOCUS) }
            // A null reason means resume.
            AudioManager.AUDIOFOCUS_GAIN -> onPause(null)
            else -> {}
        }
    }

    private val noisy = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) onPause(PauseReason.HEADPHONES)
        }
    }

    // Re-evaluate the route whenever an output is plugged or unplugged.
    private val devices = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) = route()
        override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) = route()
    }

    private fun inCall(): Boolean =
        // MODE_IN_COMMUNICATION only counts as a call when this session didn't set it.
        audioManager.mode == AudioManager.MODE_IN_CALL ||
            (audioManager.mode == AudioManager.MODE_IN_COMMUNICATION && !modeChanged)

    /**
     * Returns whether focus was granted. The receiver and device callback are registered even when
     * focus is denied, and only once across repeated calls.
     */
    fun acquire(): Boolean {
        val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(AudioAttributes.Builder().setUsage(usage).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setOnAudioFocusChangeListener(focusListener, main)
            .setWillPauseWhenDucked(false)
            .build()
        focus = req
        val granted = audioManager.requestAudioFocus(req) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        if (!noisyRegistered) {
            // If registration throws, the flag stays false, so a later acquire() tries again.
            noisyRegistered = runCatching {
                ContextCompat.registerReceiver(context, noisy,
                    IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), ContextCompat.RECEIVER_NOT_EXPORTED)
            }.isSuccess
            // Device callbacks run on the main looper, the same thread as the focus listener.
            audioManager.registerAudioDeviceCallback(devices, main)
        }
        if (walkieTalkie) {
            // The mode is set before placement so the communication device applies to it. The flag
            // must be true before route() so route() keeps placement current.
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            modeChanged = true
            speakerUnlessHeadset()
        }
        route()
        return granted
    }

    /** Walkie-talkie placement: the built-in speaker unless headset hardware is attached,
     *  in which case the system picks the communication device. */
    private fun speakerUnlessHeadset() {
        // The speaker is chosen only when no Bluetooth or wired output is attached.
        val speaker = currentRoute().first == AudioRoute.SPEAKER
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Clearing lets the system pick the headset. If no built-in speaker is listed, the
            // device is left unchanged.
            if (!speaker) audioManager.clearCommunicationDevice()
            else audioManager.availableCommunicationDevices
                .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                ?.let { audioManager.setCommunicationDevice(it) }
        } else {
            @Suppress("DEPRECATION") audioManager.isSpeakerphoneOn = speaker
        }
    }

    /** Highest-priority attached output: a Bluetooth device beats a wired headset beats the
     *  phone's own speaker. A Bluetooth route carries the device's product name. */
    private fun currentRoute(): Pair<AudioRoute, String?> {
        val outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        // Check order sets priority. Among several Bluetooth outputs, the first in getDevices
        // order wins.
        outputs.firstOrNull { it.type in BT }?.let {
            // A missing or blank product name becomes null.
            return AudioRoute.BLUETOOTH to it.productName?.toString()?.takeIf(String::isNotBlank)
        }
        outputs.firstOrNull { it.type in WIRED }?.let { return AudioRoute.WIRED to null }
        return AudioRoute.SPEAKER to null
    }

    private fun route() {
        val (route, name) = currentRoute()
        // Keep the walkie-talkie placement current when outputs change.
        if (walkieTalkie && modeChanged) speakerUnlessHeadset()
        onRoute(route, name)
    }

    /** System stream volume as 0..1. */
    fun volume(): Float {
        // The floor of 1 avoids dividing by zero. Example: volume 7 of max 15 gives 0.467.
        val max = audioManager.getStreamMaxVolume(stream).coerceAtLeast(1)
        return audioManager.getStreamVolume(stream).toFloat() / max
    }

    fun setVolume(fraction: Float) {
        // The index is truncated: 0.5 × 15 = 7.5 sets 7. Failures from setStreamVolume are
        // ignored.
        val max = audioManager.getStreamMaxVolume(stream)
        // No flags: the system volume panel is not shown.
        runCatching { audioManager.setStreamVolume(stream, (fraction.coerceIn(0f, 1f) * max).toInt(), 0) }
    }

    fun release() {
        focus?.let(audioManager::abandonAudioFocusRequest)
        focus = null
        if (noisyRegistered) {
            runCatching { context.unregisterReceiver(noisy) }
            audioManager.unregisterAudioDeviceCallback(devices)
            noisyRegistered = false
        }
        // Restore stock voice routing.
        if (modeChanged) {
            // The communication device is cleared before the mode returns to MODE_NORMAL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audioManager.clearCommunicationDevice()
            else @Suppress("DEPRECATION") audioManager.isSpeakerphoneOn = false
            audioManager.mode = AudioManager.MODE_NORMAL
            modeChanged = false
        }
    }

    private companion object {
        /**
         * BLE types are added only on S and later, where those constants exist.
         */
        private val BT = buildSet {
            add(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
            add(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(AudioDeviceInfo.TYPE_BLE_HEADSET)
                add(AudioDeviceInfo.TYPE_BLE_SPEAKER)
            }
        }
        private val WIRED = setOf(AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_USB_HEADSET)
    }
}
