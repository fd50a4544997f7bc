/*
 * Reports the HOTSPOT create step to the given step callback.
 */
package app.hop.android.voice

internal suspend fun announceHotspot(onStep: (VoiceRooms.CreateStep) -> Unit) = onStep(VoiceRooms.CreateStep.HOTSPOT)
