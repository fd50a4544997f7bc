/*
 * Suspends, passing each runtime event to an EventCollector for this controller.
 */
package app.hop.android.real

import app.hop.runtime.MeshRuntime

internal suspend fun RealController.collectEvents(runtime: MeshRuntime) {
    runtime.events.collect(EventCollector(this))
}
