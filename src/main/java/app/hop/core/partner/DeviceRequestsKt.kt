@file:JvmName("DeviceRequestsKt")

package app.hop.core.partner

/** A 32-byte key. */
private val KEY = 32..32

/** Nonce length. */
private val NONCE = 16..16

/** A 64-byte signature. */
private val SIG = 64..64
