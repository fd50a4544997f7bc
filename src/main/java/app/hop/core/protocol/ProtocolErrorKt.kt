/*
 * Throws ProtocolException with the given error; typed Nothing, so never returns.
 */
@file:JvmName("ProtocolErrorKt")

package app.hop.core.protocol

internal fun fail(error: ProtocolError, message: String): Nothing =
    throw ProtocolException(error, message)
