/*
 * Names four audio routes: speaker, wired, Bluetooth, and OTHER.
 */
package app.hop.android.voice

enum class AudioRoute { SPEAKER, WIRED, BLUETOOTH, OTHER }
