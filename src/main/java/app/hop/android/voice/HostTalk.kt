package app.hop.android.voice

/**
 * Push-to-talk hosta: wciśnięcie zajmuje floor i odcisza mikrofon,
 * puszczenie wycisza mikrofon i oddaje floor.
 */
class HostTalk(private val mic: Mic, private val floor: (Boolean) -> Unit) {

    enum class Press { TALKING, ALREADY, NO_PERMISSION, MIC_FAILED }

    interface Mic {
        val granted: Boolean
        fun ensure(): Boolean
        var muted: Boolean
    }

    var talking: Boolean = false
        private set

    fun press(): Press {
        if (talking) return Press.ALREADY
        if (!mic.granted) return Press.NO_PERMISSION  // floor nietknięty
        // The floor is claimed before the mic opens; on mic failure it is returned, so a failed
        // press holds no floor.
        floor(true)
        if (!mic.ensure()) { floor(false); return Press.MIC_FAILED }
        mic.muted = false
        talking = true
        return Press.TALKING
    }

    /** Bezwarunkowo wycisza mikrofon; floor oddawany tylko, gdy host mówił. */
    fun release() {
        val wasTalking = talking
        talking = false
        // Mute runs even when idle, so a repeated release leaves the mic muted and sends
        // floor(false) only once.
        mic.muted = true
        if (wasTalking) floor(false)
    }

    /**
     * Floor odebrany z zewnątrz. Domknij tylko LOKALNY stan mikrofonu — bez
     * wysyłania floor(false).
     */
    fun floorLost() {
        if (!talking) return
        talking = false
        mic.muted = true
    }
}
