/*
 * Models one join method: a network specifier of a given security, or a P2P connect.
 */
package app.hop.android.voice.wifi

sealed interface JoinMethod {
    data class Specifier(val security: SpecifierSecurity) : JoinMethod {
        override fun toString(): String = security.name
    }

    data object P2p : JoinMethod {
        override fun toString(): String = "P2P-connect"
    }
}
