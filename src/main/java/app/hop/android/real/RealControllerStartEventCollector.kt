/*
 * Passes each mesh event to onEvent; a failure is logged and added to the controller log, so
 * collection continues with the next event.
 */
package app.hop.android.real

import android.util.Log

import app.hop.mesh.MeshEvent

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

internal class EventCollector(private val controller: RealController) : FlowCollector<MeshEvent> {
    override suspend fun emit(value: MeshEvent) {
        try {
            controller.onEvent(value)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("HopController", "event ${value::class.simpleName} failed", e)
            controller.addLog("błąd zdarzenia: ${e.javaClass.simpleName}")
        }
    }
}
