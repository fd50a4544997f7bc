package app.hop.android.real

import app.hop.core.model.TransportKind
import app.hop.mesh.BatteryProfile
import app.hop.runtime.MeshTransport
import app.hop.runtime.TransportCallbacks
import app.hop.runtime.TransportHealth
import app.hop.runtime.TransportMetrics

/**
 * [MeshTransport] wrapper that can stop and start its [inner] transport again in place, reusing the
 * callbacks it was started with and the last battery profile it was given.
 */
class RestartableTransport(val inner: MeshTransport) : MeshTransport {

    override val id: String get() = inner.id
    override val kind: TransportKind get() = inner.kind
    override val metrics: TransportMetrics get() = inner.metrics
    override fun isAvailable(): Boolean = true // inner's availability is checked on start and restart
    override fun health(): TransportHealth = inner.health()

    private var callbacks: TransportCallbacks? = null
    private var profile: BatteryProfile = BatteryProfile.BALANCED

    /** True once inner has been launched, until it is stopped. */
    @Volatile
    var running: Boolean = false
        private set

    /**
     * An isAvailable that throws counts as unavailable.
     */
    fun innerAvailable(): Boolean = runCatching { inner.isAvailable() }.getOrDefault(false)

    override fun start(callbacks: TransportCallbacks) {
        // The callbacks are saved even when inner is unavailable, so a later restart can still
        // launch it.
        this.callbacks = callbacks
        if (innerAvailable()) launch(callbacks)
    }

    override fun stop() {
        // Clearing the callbacks makes restart return false until start is called again.
        callbacks = null
        if (running) {
            running = false
            runCatching { inner.stop() }
        }
    }

    override fun setProfile(profile: BatteryProfile) {
        this.profile = profile
        // While not running the profile is only saved. launch applies it before inner.start.
        if (running) runCatching { inner.setProfile(profile) }
    }

    override fun send(linkId: String, sendId: Long, bytes: ByteArray) = inner.send(linkId, sendId, bytes)
    override fun close(linkId: String) = inner.close(linkId)

    /**
     * Stop inner if it is running and launch it again with the saved callbacks. Returns false if
     * this was never started (or was stopped) or inner is not available; true otherwise.
     */
    fun restart(): Boolean {
        val cb = callbacks ?: return false
        if (!innerAvailable()) return false
        if (running) {
            running = false
            // A failing inner.stop is ignored, and inner is launched again anyway.
            runCatching { inner.stop() }
        }
        launch(cb)
        return true
    }

    private fun launch(cb: TransportCallbacks) {
        runCatching {
            inner.setProfile(profile)
            inner.start(cb)
        } // never let a failed start crash the caller
        // This is set even when inner.start threw, so the next restart stops inner before starting
        // it again.
        running = true
    }
}
