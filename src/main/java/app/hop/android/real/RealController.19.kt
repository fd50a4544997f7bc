package app.hop.android.real

import android.app.UiModeManager
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothLeAudio
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.net.wifi.aware.WifiAwareManager
import android.os.Build
import android.os.PowerManager
import androidx.core.content.ContextCompat
import app.hop.android.AppPrefs
import app.hop.android.InternetMode
import app.hop.android.model.HopController
import app.hop.android.partner.PartnerLapse
import app.hop.android.partner.PartnerUi
import app.hop.android.voice.VoiceRooms
import app.hop.core.crypto.IdentityKeys
import app.hop.core.crypto.SendFailure
import app.hop.core.model.PacketId
import app.hop.core.protocol.ProfileCard
import app.hop.mesh.OutgoingRecord
import app.hop.runtime.MeshRuntime
import app.hop.transport.ble.BleTransport
import app.hop.transport.common.RadioDemand
import app.hop.transport.nearby.NearbyTransport
import java.util.concurrent.ConcurrentHashMap

class RealController(app: Context) : HopController {

    internal val context: Context = app.applicationContext
    internal val prefs = AppPrefs(context)

    @Volatile private var bleTransport: BleTransport? = null

    @Volatile private var nearbyTransport: NearbyTransport? = null

    private lateinit var identity: IdentityKeys

    private val internet = InternetTransport(context)

    @Volatile internal var runtime: MeshRuntime? = null

    private var reverify: List<String> = emptyList()
    internal val accepted: MutableSet<String>
    internal val verified: MutableSet<String>
    private val pasted: MutableSet<String>
    private val verifiedAt: HashMap<String, Long> = HashMap()
    internal val profiles: ConcurrentHashMap<String, ProfileCard>

    @Volatile private var bluetoothDiag: List<String>? = null

    /** The Bluetooth audio state, compared to log only when it changes. */
    @Volatile private var btAudio: BluetoothCoexistence.Audio

    /** The radio's own display name, watched for changes. */
    private val adapterName: BluetoothCoexistence.NameWatch

    override fun voiceRooms(): VoiceRooms? = null

    /** Recompute the Bluetooth audio state, and log it only when it changes. */
    private fun updateBtAudio() {
        val bt = context.getSystemService(BluetoothManager::class.java)?.adapter
        // on is false when there is no adapter, when canConnectBluetooth() is false, or when
        // isEnabled throws.
        val on = bt != null && canConnectBluetooth() && runCatching { bt.isEnabled }.getOrDefault(false)

        // Whether a Bluetooth profile is connected, false when Bluetooth is off.
        fun connected(profile: Int): Boolean =
            on && runCatching {
                // on is true only when bt is non-null, so this assertion holds whenever it is
                // reached.
                bt!!.getProfileConnectionState(profile) == BluetoothProfile.STATE_CONNECTED
            }.getOrDefault(false)

        val carMode = (context.getSystemService(UiModeManager::class.java)
            ?.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_CAR)
        val audio = BluetoothCoexistence.Audio(
            a2dp = connected(BluetoothProfile.A2DP),
            hfp = connected(BluetoothProfile.HEADSET),
            leAudio = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                connected(BluetoothProfile.LE_AUDIO),
            carMode = carMode,
        )
        // The comparison runs before btAudio is overwritten. RadioDemand is still updated on every
        // call, changed or not.
        if (audio != btAudio) addLogAsync("bluetooth: " + audio.describe())
        btAudio = audio
        RadioDemand.set(bluetoothAudio = audio.active)
    }

    /**
     * Refresh the Bluetooth diagnostics lines.
     *
     * Each probe is wrapped, so one transport failing does not blank the rest.
     */
    internal fun bluetoothTick() {
        updateBtAudio()
        val bt = context.getSystemService(BluetoothManager::class.java)?.adapter
        // The name is null when there is no adapter, when canConnectBluetooth() is false, or when
        // reading it throws.
        adapterName.observe(if (bt != null && canConnectBluetooth()) runCatching { bt.name }.getOrNull() else null)
        // The line order is audio, adapter name, BLE lines, then Nearby lines. A throwing or
        // missing BLE transport gives "ble: not created", while Nearby adds nothing.
        bluetoothDiag =
            listOf(btAudio.describe(), adapterName.line()) +
                (bleTransport?.let { runCatching { it.diagnostics() }.getOrNull() }
                    ?: listOf("ble: not created")) +
                (nearbyTransport?.let { runCatching { it.diagnostics() }.getOrNull() }
                    ?: emptyList())
    }

    //  radio + power demand, from system broadcasts

    /** Watch for radio/power-state changes and feed them to LinkRecovery + RadioDemand. */
    private fun watchRadios() {
        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
            addAction(WifiAwareManager.ACTION_WIFI_AWARE_STATE_CHANGED)
            addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
            addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
            addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
            addAction(BluetoothLeAudio.ACTION_LE_AUDIO_CONNECTION_STATE_CHANGED)
            addAction(UiModeManager.ACTION_ENTER_CAR_MODE)
            addAction(UiModeManager.ACTION_EXIT_CAR_MODE)
        }

        // A missing PowerManager is treated as screen on.
        val screenOn = context.getSystemService(PowerManager::class.java)?.isInteractive != false
        // The current state is seeded before registering, since broadcasts arrive only on later
        // changes.
        RadioDemand.set(foreground = screenOn)
        updateBtAudio()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                // Screen, user-present and audio actions return here and never reach the second
                // when.
                when (intent.action) {
                    Intent.ACTION_SCREEN_ON -> {
                        RadioDemand.set(foreground = true)
                        recover(LinkRecovery.Trigger.SCREEN_ON)
                        return
                    }
                    Intent.ACTION_SCREEN_OFF -> {
                        RadioDemand.set(foreground = false)
                        return
                    }
                    Intent.ACTION_USER_PRESENT -> {
                        recover(LinkRecovery.Trigger.USER_PRESENT)
                        return
                    }
                    // Audio profile and car-mode changes only move the Bluetooth audio state.
                    BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED,
                    BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED,
                    BluetoothLeAudio.ACTION_LE_AUDIO_CONNECTION_STATE_CHANGED,
                    UiModeManager.ACTION_ENTER_CAR_MODE,
                    UiModeManager.ACTION_EXIT_CAR_MODE,
                    -> {
                        updateBtAudio()
                        return
                    }
                }
                // Wi-Fi and Wi-Fi Aware state changes fall to the else branch.
                when (intent.action) {
                    PowerManager.ACTION_POWER_SAVE_MODE_CHANGED -> onThread { onPowerSaveChanged() }
                    BluetoothAdapter.ACTION_STATE_CHANGED -> {
                        // A radio toggle moves the audio state too.
                        updateBtAudio()
                        // The audio state is refreshed inline on the receiver, before the queued
                        // state handler runs.
                        onThread { onBluetoothStateChanged() }
                    }
                    else -> onThread { onRadioChanged() }
                }
            }
        }
        // A failed registration is swallowed, leaving only the state seeded above.
        runCatching {
            ContextCompat.registerReceiver(context.applicationContext, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        }
    }

    private companion object

    /** One full name with the time it was recorded. */
    private class FullName(val name: String, val at: Long)

    private class Sent(val id: PacketId, val record: OutgoingRecord, val failure: SendFailure)

    override fun addContact(card: ProfileCard, scannedInPerson: Boolean) = onThread { addContactNow(card, scannedInPerson) }

    private suspend fun addContactNow(card: ProfileCard, scannedInPerson: Boolean) {
        val hex = card.nodeId.hex()

        if (hex == identity.nodeId.hex()) return // never add ourselves

        // Keep the known profile only when it is newer than the given one.
        val known = profiles[hex]
        // With equal issuedAt, the incoming card replaces the stored one.
        if (known == null || known.issuedAt <= card.issuedAt) profiles[hex] = card

        // An in-person scan records when the contact was first verified.
        if (scannedInPerson && hex !in verified) {
            verifiedAt[hex] = System.currentTimeMillis()
        }

        // This runs after the verifiedAt check, which reads verified before this line adds to it.
        // Swapping the two would mean no first-verified time is ever recorded.
        if (scannedInPerson) {
            verified.add(hex); pasted.remove(hex); reverify = reverify - hex
        } else if (hex !in verified) pasted.add(hex) // paste-only, unless already in-person verified
        accepted.add(hex)
        // Import the profile and wait for it before saving the contact.

        runtime?.call { it.importProfile(card) }
        // The profile import is awaited first, so the saved contact is written only after its
        // profile is imported.
        saveContact(hex)

        // Presence is sent only for verified contacts, and only while internet is connected and
        // the mode is ALWAYS.
        if (hex in verified && internet.connected && prefs.state.value.internetMode == InternetMode.ALWAYS) {
            runtime?.call { it.sendPresence(card.keys, true) }
        }
        addLog((if (scannedInPerson) "zweryfikowano kodem: " else "dodano z wklejonego kodu: ") + card.displayName + " (" + hex.take(8) + ")")
    }

    class PartnerView(
        val certs: Map<String, PartnerUi> = emptyMap(),
        val lapses: Map<String, PartnerLapse> = emptyMap(),
        val names: List<String> = emptyList(),
    )
}
