/*
 * Holds process-wide radio demand flags and notifies listeners whenever a set call changes any of
 * them.
 */
package app.hop.transport.common

import java.util.concurrent.CopyOnWriteArrayList

object RadioDemand {
    @Volatile var screenOn: Boolean = true
        private set
    @Volatile var urgent: Boolean = false
        private set
    @Volatile var coexist: Boolean = false
        private set
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    fun set(screenOn: Boolean = this.screenOn, urgent: Boolean = this.urgent, coexist: Boolean = this.coexist) {
        // Omitted arguments keep the current values, so an unchanged call returns without
        // notifying anyone.
        if (screenOn == this.screenOn && urgent == this.urgent && coexist == this.coexist) return
        this.screenOn = screenOn
        this.urgent = urgent
        this.coexist = coexist
        // A throwing listener is skipped so the rest still run.
        for (l in listeners) runCatching { l() }
    }

    fun addListener(l: () -> Unit) {
        listeners += l
    }

    fun removeListener(l: () -> Unit) {
        listeners -= l
    }
}
