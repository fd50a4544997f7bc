package app.hop.android.service

import java.security.MessageDigest

/**
 * Where the app should land when it opens, parsed from the launch extras.
 */
sealed interface OpenTarget {
    /** The SOS / Emergency screen. SOS outranks every other extra. */
    data object Sos : OpenTarget

    /** The talkie / voice screen. */
    data object Voice : OpenTarget

    /** A DM chat with this peer, identified by its node key. */
    data class Chat(val peer: String) : OpenTarget

    /** The "Updates" screen. */
    data object Updates : OpenTarget

    companion object {
        /**
         * Anchored and lowercase-only, so uppercase hex or a 63- or 65-char string is not a node
         * key.
         */
        private val NODE_HEX = Regex("^[0-9a-f]{64}$")

        /** Whether [key] is a 64-char lowercase-hex node key. Anything else (a bare display name, say)
         *  returns false. */
        fun isNodeKey(key: String?) = key != null && NODE_HEX.matches(key)

        /**
         * Decides where (if anywhere) to open. Without a [token] matching [expected], nothing opens unless
         * [debuggable] is set.
         */
        fun parse(
            openChat: String?,
            openSos: Boolean,
            token: String?,
            expected: String,
            debuggable: Boolean = false,
            openVoice: Boolean = false,
            openUpdates: Boolean = false,
        ): OpenTarget? {
            // With no open extra at all, nothing opens, and the token is not checked.
            if (openChat == null && !openSos && !openVoice && !openUpdates) return null
            // The token must be present and match [expected] (a constant-time compare); only a debuggable
            // build may go on without it.
            val authorized = token != null && expected.isNotEmpty() &&
                MessageDigest.isEqual(token.toByteArray(), expected.toByteArray())
            // An empty [expected] never authorizes, so without a configured token only a
            // debuggable build opens anything.
            if (!authorized && !debuggable) return null
            // SOS wins, then voice, then updates, then chat.
            return when {
                // Order matters: when several extras are set, only the first true branch is used.
                openSos -> Sos
                openVoice -> Voice
                openUpdates -> Updates
                // Only a node key opens a chat; a plain display name stays a no-op.
                isNodeKey(openChat) -> Chat(openChat!!)
                else -> null
            }
        }
    }
}
