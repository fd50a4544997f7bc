package app.hop.core.voice

/** A structured refusal carrying the [VoiceProblem] it reports. */
class VoiceFormatException(val problem: VoiceProblem, message: String) :
    Exception("$problem: $message")
