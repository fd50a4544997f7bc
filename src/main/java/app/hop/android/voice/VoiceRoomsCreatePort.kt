/*
 * Starts the voice host and returns the Int that start() yields.
 */
package app.hop.android.voice

import app.hop.android.voice.net.VoiceHost

internal suspend fun VoiceHost.createPort(): Int = start()
