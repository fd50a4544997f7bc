/*
 * Reports the OPENING create step to the given step callback.
 */
package app.hop.android.voice

internal suspend fun announceOpening(onStep: (VoiceRooms.CreateStep) -> Unit) = onStep(VoiceRooms.CreateStep.OPENING)
