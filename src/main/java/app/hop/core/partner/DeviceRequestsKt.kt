@file:JvmName("DeviceRequestsKt")

package app.hop.core.partner

/** A 32-byte key. */
internal val KEY = 32..32

/** Nonce length. */
internal val NONCE = 16..16

/** A 64-byte signature. */
internal val SIG = 64..64
