package app.hop.core.voice

/** The voice protocol version spoken at the handshake. */
const val VOICE_VERSION = 2
