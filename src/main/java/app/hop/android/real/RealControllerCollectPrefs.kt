/*
 * Suspends, calling syncInternet through PrefsCollector on each emitted preferences state.
 */
package app.hop.android.real

internal suspend fun RealController.collectPrefs() {
    prefs.state.collect(PrefsCollector(this))
}
